/*
 * Holds three plain fields that only have setters. The prompt box starts visible, and both
 * positions start at zero until they are set. None of the setters checks the values it is given.
 */
package app.sheet;

/**
 * The settings a sheet keeps for all its data validations: whether input prompts are shown, and
 * where the prompt box stands.
 */
public class DataValidationSettings
{
    private boolean promtBoxVisible = true;
    private int promtBoxHPos;
    private int promtBoxVPos;

    public DataValidationSettings()
    {
    }

    public void setPromtBoxVisible(boolean visible)
    {
        this.promtBoxVisible = visible;
    }

    public void setPromtBoxHPos(int pos)
    {
        this.promtBoxHPos = pos;
    }

    public void setPromtBoxVPos(int pos)
    {
        this.promtBoxVPos = pos;
    }
}
