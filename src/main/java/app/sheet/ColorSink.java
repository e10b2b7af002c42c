package app.sheet;

public class ColorSink {
}
