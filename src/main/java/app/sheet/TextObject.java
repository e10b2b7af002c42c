package app.sheet;

/**
 * A view of an object whose text can be edited in place, such as a text box; the chart's
 * editable shapes are asked whether such a view is the one being edited.
 */
public interface TextObject
{
}
