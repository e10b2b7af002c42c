/*
 * Keeps the pictures built for one worksheet in insertion order, so get(i) returns the i-th
 * picture added.
 */
package app.sheet;

import app.shapes.PictureShape;

import java.util.ArrayList;

public class PictureCollection {

    Worksheet sheet;
    ArrayList pictures = new ArrayList();

    public PictureCollection(Worksheet sheet) {
        this.sheet = sheet;
    }

    public int getSize() {
        return pictures.size();
    }

    public PictureShape SetPicture(String fileName, byte[] pictureBuffer, int pictureType, boolean isUnknownImageType) {
        // Each picture gets the sheet's drawing container and a newly constructed anchor; the
        // bytes are stored as passed, and the EMF flag is set only for an unknown image type.
        PictureShape retShape = new PictureShape(sheet.getDrawingImpl(), new AnchoredRange());
        retShape.setName(fileName);
        retShape.setImageData(pictureBuffer);
        if (isUnknownImageType)
            retShape.setEmf(true);
        pictures.add(retShape);
        return retShape;
    }


    public PictureShape get(int i) {
        return (PictureShape) pictures.get(i);
    }
}
