package app.sheet;

public class AreaPages {
}
