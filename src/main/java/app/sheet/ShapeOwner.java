package app.sheet;

public class ShapeOwner {
}
