/*
 * Lists standard paper formats, each with a numeric code, the unit its size is given in, and width
 * and height in that unit, and converts those sizes to twips. Conversions go through unitFactors,
 * which holds pixels per unit at 96 dpi indexed by MeasureUnits ordinal. A value is multiplied by
 * the factor of its own unit and divided by the factor of the target unit. getPaper converts every
 * constant to twips and picks the one closest to a requested size.
 */
package app.model;

import app.collation.XmlParseException;

/**
 * Стандартные размеры бумаги с кодами, единицами измерения и размерами
 */
public enum PaperSize
{
   /**
    * общий список бумаг, которые поддерживаются принтерами
    */
   PaperLetter(1,MeasureUnits.Inch,8.5d,11d),
   /**
    * Same size as PaperLetter; getPaper keeps the first of equal distances, so it returns code 1
    * rather than 2 or 18 for this size.
    */
   PaperLetterSmall(2,MeasureUnits.Inch,8.5d,11d),
   PaperTabloid(3,MeasureUnits.Inch,11d,17d),
   /**
    * Tabloid turned sideways: width and height are swapped, so the two match different requested
    * sizes.
    */
   PaperLedger(4,MeasureUnits.Inch,17d,11d),
   PaperLegal(5,MeasureUnits.Inch,8.5d,14d),
   PaperStatement(6,MeasureUnits.Inch,5.5d,8.5d),
   PaperExecutive(7,MeasureUnits.Inch,7.25d,10.5d),
   PaperA3(8,MeasureUnits.Millimeter,297d,420d),
   /**
    * At 96 dpi, 210 mm becomes 210 × 1440 / 25.4 = 11905.5, rounded to 11906 twips, and 297 mm
    * becomes 16838.
    */
   PaperA4(9,MeasureUnits.Millimeter,210d,297d),
   PaperA4Small(10,MeasureUnits.Millimeter,210d,297d),
   PaperA5(11,MeasureUnits.Millimeter,148d,210d),
   PaperB4(12,MeasureUnits.Millimeter,250d,353d),
   PaperB5(13,MeasureUnits.Millimeter,176d,250d),
   PaperFolio(14,MeasureUnits.Inch,8.5d,13d),
   PaperQuarto(15,MeasureUnits.Millimeter,215d,275d),
   Paper10x14(16,MeasureUnits.Inch,10d,14d),
   Paper11x17(17,MeasureUnits.Inch,11d,17d),
   PaperNote(18,MeasureUnits.Inch,8.5d,11d),
   PaperEnvelope9(19,MeasureUnits.Inch,3.875d,8.875d),
   PaperEnvelope10(20,MeasureUnits.Inch,4.125d,9.5d),
   PaperEnvelope11(21,MeasureUnits.Inch,4.5d,10.375d),
   PaperEnvelope12(22,MeasureUnits.Inch,4.75d,11d),
   PaperEnvelope14(23,MeasureUnits.Inch,5d,11.5d),
   PaperCsheet(24,MeasureUnits.Inch,17d,22d),
   PaperDsheet(25,MeasureUnits.Inch,22d,34d),
   PaperEsheet(26,MeasureUnits.Inch,34d,44d),
   PaperEnvelopeDL(27,MeasureUnits.Millimeter,110d,220d),
   PaperEnvelopeC5(28,MeasureUnits.Millimeter,162d,229d),
   PaperEnvelopeC3(29,MeasureUnits.Millimeter,324d,458d),
   PaperEnvelopeC4(30,MeasureUnits.Millimeter,229d,324d),
   PaperEnvelopeC6(31,MeasureUnits.Millimeter,114d,162d),
   PaperEnvelopeC65(32,MeasureUnits.Millimeter,114d,229d),
   PaperEnvelopeB4(33,MeasureUnits.Millimeter,250d,353d),
   PaperEnvelopeB5(34,MeasureUnits.Millimeter,176d,250d),
   PaperEnvelopeB6(35,MeasureUnits.Millimeter,176d,125d),
   PaperEnvelopeItaly(36,MeasureUnits.Millimeter,110d,230d),
   PaperEnvelopeMonarch(37,MeasureUnits.Inch,3.875d,7.5d),
   PaperEnvelopePersonal(38,MeasureUnits.Inch,3.625d,6.5d),
   PaperFanfoldUS(39,MeasureUnits.Inch,14.875d,11d),
   PaperFanfoldStdGerman(40,MeasureUnits.Inch,8.5d,12d),
   PaperFanfoldLegalGerman(41,MeasureUnits.Inch,8.5d,13d),
   ISOB4(42,MeasureUnits.Millimeter,250d,353d),
   JapaneseDoublePostcard(43,MeasureUnits.Millimeter,200d,148d),
   StandardPaper9By11(44,MeasureUnits.Inch,9d,11d),
   StandardPaper10By11(45,MeasureUnits.Inch,10d,11d),
   StandardPaper15By11(46,MeasureUnits.Inch,15d,11d),
   InviteEnvelope(47,MeasureUnits.Millimeter,220d,220d),

   /**
    * Codes jump from 47 to 50, and code and ordinal already differ by one before the gap, so a
    * code cannot be derived from position.
    */
   LetterExtraPaper9275By12(50,MeasureUnits.Inch,9.275d,12d),
   LegalExtraPaper9275By15(51,MeasureUnits.Inch,9.275d,15d),
   TabloidExtraPaper(52,MeasureUnits.Inch,11.69d,18d),
   A4ExtraPaper(53,MeasureUnits.Millimeter,236d,322d),
   LetterTransversePaper(54,MeasureUnits.Inch,8.275d,11d),
   A4TransversePaper(55,MeasureUnits.Millimeter,210d,297d),
   LetterExtraTransversePaper(56,MeasureUnits.Inch,9.275d,12d),
   SuperASuperAA4Paper(57,MeasureUnits.Millimeter,227d,356d),
   SuperBSuperBA3Paper(58,MeasureUnits.Millimeter,305d,487d),
   LetterPlusPaper(59,MeasureUnits.Inch,8.5d,12.69d),
   A4PlusPaper(60,MeasureUnits.Millimeter,210d,330d),
   A5TransversePaper(61,MeasureUnits.Millimeter,148d,210d),
   JISB5TransversePaper(62,MeasureUnits.Millimeter,182d,257d),
   A3ExtraPaper(63,MeasureUnits.Millimeter,322d,445d),
   A5ExtraPpaper(64,MeasureUnits.Millimeter,174d,235d),
   ISOB5ExtraPaper(65,MeasureUnits.Millimeter,201d,276d),
   A2Paper(66,MeasureUnits.Millimeter,420d,594d),
   A3TransversePaper(67,MeasureUnits.Millimeter,297d,420d),
   A3ExtraTransversePaper(68,MeasureUnits.Millimeter,322d,445d),
   PaperJapaneseDoublePostcard(69,MeasureUnits.Millimeter,200d,148d),
   PaperA6(70,MeasureUnits.Millimeter,105d,148d),
   PaperJapaneseEnvelopeKaku2(71,MeasureUnits.Millimeter,240d,332d),
   PaperJapaneseEnvelopeKaku3(72,MeasureUnits.Millimeter,216d,277d),
   PaperJapaneseEnvelopeChou3(73,MeasureUnits.Millimeter,120d,235d),
   PaperJapaneseEnvelopeChou4(74,MeasureUnits.Millimeter,90d,205d),
   PaperLetterRotated(75,MeasureUnits.Inch,11d,8.5d),
   PaperA3Rotated(76,MeasureUnits.Millimeter,420d,297d),
   /**
    * Rotated formats store width and height in swapped order, so A4 rotated is 16838 by 11906
    * twips.
    */
   PaperA4Rotated(77,MeasureUnits.Millimeter,297d,210d),
   PaperA5Rotated(78,MeasureUnits.Millimeter,210d,148d),
   PaperB4JisRotated(79,MeasureUnits.Millimeter,364d,257d),
   PaperB5JisRotated(80,MeasureUnits.Millimeter,257d,182d),
   PaperJapanesePostcardRotated(81,MeasureUnits.Millimeter,148d,100d),
   PaperDoubleJapanesePostcardRotated(82,MeasureUnits.Millimeter,148d,200d),
   PaperA6Rotated(83,MeasureUnits.Millimeter,148d,105d),
   PaperJapaneseEnvelopeKaku2Rotated(84,MeasureUnits.Millimeter,332d,240d),
   PaperJapaneseEnvelopeKaku3Rotated(85,MeasureUnits.Millimeter,277d,216d),
   PaperJapaneseEnvelopeChou3Rotated(86,MeasureUnits.Millimeter,235d,120d),
   PaperJapaneseEnvelopeChou4Rotated(87,MeasureUnits.Millimeter,205d,90d),
   PaperB6Jis(88,MeasureUnits.Millimeter,128d,182d),
   PaperB6JisRotated(89,MeasureUnits.Millimeter,182d,128d),
   Paper12x11(90,MeasureUnits.Inch,12d,11d),
   PaperJapaneseEnvelopeYou4(91,MeasureUnits.Millimeter,235d,105d),
   PaperJapaneseEnvelopeYou4Rotated(92,MeasureUnits.Millimeter,105d,235d),
   PaperPRC16K(93,MeasureUnits.Millimeter,146d,215d),
   PaperPRC32K(94,MeasureUnits.Millimeter,97d,151d),
   PaperPRC32KBig(95,MeasureUnits.Millimeter,97d,151d),
   PaperPRCEnvelope1(96,MeasureUnits.Millimeter,102d,165d),
   PaperPRCEnvelope2(97,MeasureUnits.Millimeter,102d,176d),
   PaperPRCEnvelope3(98,MeasureUnits.Millimeter,125d,176d),
   PaperPRCEnvelope4(99,MeasureUnits.Millimeter,110d,208d),
   PaperPRCEnvelope5(100,MeasureUnits.Millimeter,110d,220d),
   PaperPRCEnvelope6(101,MeasureUnits.Millimeter,120d,230d),
   PaperPRCEnvelope7(102,MeasureUnits.Millimeter,160d,230d),

   PaperPRCEnvelope8(103,MeasureUnits.Millimeter,120d,309d),
   PaperPRCEnvelope9(104,MeasureUnits.Millimeter,229d,324d),
   PaperPRCEnvelope10(105,MeasureUnits.Millimeter,324d,458d),
   PaperPRC16KRotated(106,MeasureUnits.Millimeter,215d,146d),
   PaperPRC32KRotated(107,MeasureUnits.Millimeter,151d,97d),
   PaperPRC32KBigRotated(108,MeasureUnits.Millimeter,151d,97d),
   PaperPRCEnvelope1Rotated(109,MeasureUnits.Millimeter,165d,102d),
   PaperPRCEnvelope2Rotated(110,MeasureUnits.Millimeter,176d,102d),
   PaperPRCEnvelope3Rotated(111,MeasureUnits.Millimeter,176d,125d),
   PaperPRCEnvelope4Rotated(112,MeasureUnits.Millimeter,208d,110d),
   PaperPRCEnvelope5Rotated(113,MeasureUnits.Millimeter,220d,110d),
   PaperPRCEnvelope6Rotated(114,MeasureUnits.Millimeter,230d,120d),
   PaperPRCEnvelope7Rotated(115,MeasureUnits.Millimeter,230d,160d),
   PaperPRCEnvelope8Rotated(116,MeasureUnits.Millimeter,309d,120d),
   PaperPRCEnvelope9Rotated(117,MeasureUnits.Millimeter,324d,229d),
   PaperPRCEnvelope10Rotated(118,MeasureUnits.Millimeter,458d,324d),

   /**
    * Negative size, −1440 by −1440 twips, so its distance from any positive size is at least 2880
    * and getPaper never picks it for one.
    */
   PaperUser(256,MeasureUnits.Inch,-1d,-1d);
   /* User-defined size, no fixed dimensions */

   static double dpi=96.0;
   /**
    * Pixels per unit in the order Inch, Millimeter, Pixel, Point, Twips, EMU; the array is indexed
    * by MeasureUnits ordinal, so reordering that enum changes every conversion. dpi cancels out
    * between any two non-pixel units: inch to twips is 96 / (96 / 1440) = 1440.
    */
   static double[] unitFactors={dpi,  dpi/25.4,  1,  dpi/72, dpi/72/20, dpi/72/12700};

   /**
    * Paper code returned by getPaper, separate from the ordinal.
    */
   int code;
   MeasureUnits unit;
   double width,height;

   /**
    * Размер бумаги
    * @param code код бумаги (размера листа)
    * @param unit единица измерения
    * @param width ширина бумаги
    * @param height высота бумаги
    */
   private PaperSize(int code,MeasureUnits unit,double width,double height)
   {
      this.code=code;
      this.unit=unit;
      this.width=width;
      this.height=height;
   }

   /** Возвращает ширину бумаги в единицах измерения установленных для этого типа бумаги (см. getUnit()) **/
   public double getWidth(){return width;}

   /** Возвращает высоту бумаги в единицах измерения установленных для этого типа бумаги (см. getUnit()) **/
   public double getHeight(){return height;}

   /** Возвращает единицы измерения бумаги **/
   public MeasureUnits getUnit(){return unit;}

   /** Возвращает ширину бумаги в твипах **/
   public double getWidthInTwips()
   {
      double w=getWidth();
      MeasureUnits unit=getUnit();
      // Rounded to a whole number of twips though returned as double: a Letter width of 8.5 in
      // gives 8.5 × 1440 = 12240.
      if(unit!=MeasureUnits.Twips)
         w=(int)Math.round((w*unitFactors[unit.ordinal()])/unitFactors[MeasureUnits.Twips.ordinal()]);

      return w;
   }

   /** Возвращает высоту бумаги в твипах **/
   public double getHeightInTwips()
   {
      double h=getHeight();
      MeasureUnits unit=getUnit();
      // Same rounding as the width; a Letter height of 11 in gives 15840.
      if(unit!=MeasureUnits.Twips)
         h=(int)Math.round((h*unitFactors[unit.ordinal()])/unitFactors[MeasureUnits.Twips.ordinal()]);

      return h;
   }

   /**
    * from and to are MeasureUnits ordinals; a number outside 0 to 5 throws
    * ArrayIndexOutOfBoundsException.
    */
   public static double ConvertUnitsToTwips(double value,int from,int to){return ConvertUnitsToTwips(value,MeasureUnits.values()[from],MeasureUnits.values()[to]);}
   /**
    * Converts between any two units, not only to twips: value × factor(from) / factor(to). One
    * point to twips is (96/72) / (96/1440) = 20; equal units return the value unchanged, with no
    * rounding.
    */
   public static double ConvertUnitsToTwips(double value,MeasureUnits from,MeasureUnits to)
   {
      if(from!=to)value=value*unitFactors[from.ordinal()]/unitFactors[to.ordinal()];
      return value;
   }

   /**
    * Ищет ближайший стандартный размер бумаги
    * @param width ширина бумаги
    * @param height высота бумаги
    * @return -1 если не найден размер; код бумаги если размер найден
    * @throws app.collation.XmlParseException
    */

   public static int getPaper(int width,int height)throws XmlParseException
   {
      // delta starts at 16383 twips; only a strictly smaller distance replaces the current best,
      // so equal distances keep the earlier constant.
      int result=0,delta=0x3fff,diff;
      double w,h;

      for(PaperSize paper:values())
      {
         w=paper.getWidthInTwips();
         h=paper.getHeightInTwips();
         // Distance is the sum of the width and height gaps in twips, truncated to int; sides are
         // compared as given, so a rotated request matches the rotated constant. For 11906 by
         // 16838 the A4 entry gives 0.
         diff=(int) (Math.abs(w-width) + Math.abs(h-height));

         if(diff<delta)
         {
            result=paper.code;
            delta=diff;
         }
      }

      // A best match more than 10 twips off in total counts as no match and gives −1; otherwise
      // the code of the closest format is returned.
      return (delta>10)?-1:result;
   }

   /**
    * Same conversion as getWidthInTwips, taking the format as an argument.
    */
   public static double ConvertWidthToTwips(PaperSize format)
   {
      double w=format.getWidth();
      MeasureUnits unit=format.getUnit();
      if(unit!=MeasureUnits.Twips)w=(int)Math.round((w*unitFactors[unit.ordinal()])/unitFactors[MeasureUnits.Twips.ordinal()]);

      return w;
   }

   /**
    * Same conversion as getHeightInTwips, taking the format as an argument.
    */
   public static double ConvertHeightToTwips(PaperSize format)
   {
      double h=format.getHeight();
      MeasureUnits unit=format.getUnit();
      if(unit!=MeasureUnits.Twips)h=(int)Math.round((h*unitFactors[unit.ordinal()])/unitFactors[MeasureUnits.Twips.ordinal()]);

      return h;
   }

   enum MeasureUnits{Inch,Millimeter,Pixel,Point,Twips,EMU}
}
