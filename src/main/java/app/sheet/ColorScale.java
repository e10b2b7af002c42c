/*
 * Keeps an ordered list of two or three ColorFormat criteria for a color scale, built from fixed
 * palettes: a type 1 endpoint with value "0", an optional type 5 midpoint with value "50", and a
 * type 2 endpoint. The constructor starts with two entries, and clone rebuilds each entry as a new
 * ColorFormat.
 */
package app.sheet;

import java.awt.Color;
import java.util.ArrayList;

public class ColorScale {
    private static Color[] twoColorPalette = new Color[]{new Color(255, 113, 40), new Color(255, 239, 156)};
    private static Color[] threeColorPalette = new Color[]{new Color(248, 105, 107), new Color(255, 235, 132),
            new Color(99, 190, 123)};
    private ArrayList criteria = new ArrayList(3);

    public ColorScale() {
        SetConditionCount(2);
    }

    public void SetConditionCount(int count) {
        rebuildCriteria(count);
    }

    @Override
    public ColorScale clone() {
        ColorScale criterion = new ColorScale();
        criterion.criteria.clear();
        for (int i = 0; i < criteria.size(); i++) {
            ColorFormat cf = (ColorFormat) criteria.get(i);
            criterion.criteria.add(new ColorFormat(cf.getType(), cf.getValue(), cf.getFormatColorRGB()));
        }
        return criterion;
    }

    private void rebuildCriteria(int nCount) {
        criteria.clear();
        int i = 0;
        // Any count other than 2 takes the three-color palette, but only 3 adds the midpoint, so a
        // count of 4 yields two criteria using its first two colors.
        Color[] palette = nCount == 2 ? twoColorPalette : threeColorPalette;
        criteria.add(new ColorFormat(1, "0", palette[i++]));
        if (nCount == 3) {
            criteria.add(new ColorFormat(5, "50", palette[i++]));
        }
        criteria.add(new ColorFormat(2, "0", palette[i++]));
    }

    public ArrayList getCriteria() {
        return criteria;
    }
}
