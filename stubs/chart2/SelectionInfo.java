// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/**
 * Stand-in for the selection of a chart view: nothing is ever selected (type 0).
 */
public class SelectionInfo {

    public short getCurSelectedType() {
        return 0;
    }

    public Object getSelection() {
        return null;
    }
}
