package app.sheet;

import app.collation.CopyTarget;

/**
 * An object of a sheet that is copied through a copy context, such as the intermediate copy of
 * a drawing object (ShapeCopy).
 */
public interface CopyableObject extends CopyTarget
{
}
