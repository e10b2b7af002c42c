package app.action;

public class ActionContext {
    public static class EContext {
    }
    public static class EAction {
    }
}
