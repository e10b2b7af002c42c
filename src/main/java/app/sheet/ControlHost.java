package app.sheet;

public class ControlHost {
}
