/*
 * Turns the style attributes of a cell definition into Apache POI cell styles and fonts, applies
 * them to cells, and sets column widths and row heights. A definition is either a dom4j Element or
 * SAX Attributes wrapped in an adapter, so both paths end in setStyleInternal. Non-header styles
 * and fonts are kept in a container and reused for the same definition, while header cells always
 * get a fresh style that is made bold and centered. Invalid attribute values are reported to the
 * error collector and skipped, but negative row or column indexes throw. Colors may be "#RRGGBB",
 * "r,g,b" or an IndexedColors name; HSSF uses the nearest palette index, and XSSF cell fills keep
 * the exact RGB value.
 */
package de.lanritro.integration.adapter.excel;

import com.google.common.collect.Sets;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Element;
import org.xml.sax.Attributes;

public class ExcelStyleWriter {

	public static final String FORMAT_NUMBER_ATTRIB = "formatNumber";
	public static final String FONT_NAME_ATTRIB = "fontName";
	public static final String FONT_HEIGHT_ATTRIB = "fontHeight";
	public static final String FONT_COLOR_ATTRIB = "fontColor";
	public static final String BOLD_ATTRIB = "bold";
	public static final String ITALIC_ATTRIB = "italic";
	public static final String UNDERLINE_ATTRIB = "underline";
	public static final String CELL_COLOR_ATTRIB = "cellColor";
	public static final String BORDER_ATTRIB = "border";
	public static final String BORDER_LEFT_ATTRIB = "borderLeft";
	public static final String BORDER_RIGHT_ATTRIB = "borderRight";
	public static final String BORDER_BOTTOM_ATTRIB = "borderBottom";
	public static final String BORDER_TOP_ATTRIB = "borderTop";
	public static final String BORDER_COLOR_ATTRIB = "borderColor";
	public static final String BORDER_COLOR_LEFT_ATTRIB = "borderColorLeft";
	public static final String BORDER_COLOR_RIGHT_ATTRIB = "borderColorRight";
	public static final String BORDER_COLOR_BOTTOM_ATTRIB = "borderColorBottom";
	public static final String BORDER_COLOR_TOP_ATTRIB = "borderColorTop";
	public static final String ORIENTATION_ATTRIB = "orientation";
	public static final String WRAP_TEXT = "wrapText";

	private static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
	private static final String VERTICAL_ALIGNMENT = "verticalAlignment";

	private static final String ORIENTATION_VERTICAL = "vertical";
	private static final String ORIENTATION_HORIZONTAL = "horizontal";
	
	/**
	 * Any one of these names on a definition is enough for hasStyleAttributes to create a style.
	 * The alignment attributes are missing from this set but are in FONT_ATTRIBUTES, so a
	 * definition with only an alignment still gets styled.
	 */
	public static final Set<String> STYLE_ATTRIBUTES = Collections.unmodifiableSet(Sets.newHashSet(FORMAT_NUMBER_ATTRIB,
			FONT_NAME_ATTRIB, FONT_HEIGHT_ATTRIB, FONT_COLOR_ATTRIB, BOLD_ATTRIB, ITALIC_ATTRIB, UNDERLINE_ATTRIB,
			CELL_COLOR_ATTRIB, BORDER_ATTRIB, BORDER_LEFT_ATTRIB, BORDER_RIGHT_ATTRIB, BORDER_BOTTOM_ATTRIB,
			BORDER_TOP_ATTRIB, BORDER_COLOR_ATTRIB, BORDER_COLOR_LEFT_ATTRIB, BORDER_COLOR_RIGHT_ATTRIB,
			BORDER_COLOR_BOTTOM_ATTRIB, BORDER_COLOR_TOP_ATTRIB, ORIENTATION_ATTRIB, WRAP_TEXT));

	public static final Set<String> FONT_ATTRIBUTES = Collections.unmodifiableSet(Sets.newHashSet(FONT_NAME_ATTRIB,
			VERTICAL_ALIGNMENT, HORIZONTAL_ALIGNMENT, FONT_HEIGHT_ATTRIB, FONT_COLOR_ATTRIB, BOLD_ATTRIB, ITALIC_ATTRIB, UNDERLINE_ATTRIB));

	/**
	 * Matches "r, g, b" with optional spaces around each part and any number of digits. Values
	 * above 255 match here and are not range-checked before use.
	 */
	private static final Pattern RGB_COLOR = Pattern
			.compile("\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*");
	/**
	 * Needs a leading '#' and exactly six hex digits, with no spaces; "#ff8800" gives groups "ff",
	 * "88", "00".
	 */
	private static final Pattern HEX_COLOR = Pattern.compile(
			"#([A-Fa-f0-9]{2})([A-Fa-f0-9]{2})([A-Fa-f0-9]{2})");

	private Workbook workbook;
	private ExcelWriterErrors errors;
	/**
	 * Holds the styles and fonts created for earlier definitions so that equal definitions share
	 * one workbook style. This keeps the workbook from creating a new style for every cell.
	 */
	private ExcelStyleContainer knownStyles;

	public ExcelStyleWriter(Workbook workbook, ExcelWriterErrors errors) {
		this.workbook = workbook;
		this.errors = errors;
		knownStyles = new ExcelStyleContainer();
	}

	public void setStyle(Cell cell, Element cellDefinition) {
		setStyleInternal(cell, cellDefinition, false);
	}

	public void setStyle(Cell cell, String elementName, Attributes atts) {
		setStyleInternal(cell, new AttributesToElementAdapter(elementName, atts), false);
	}

	public void setHeaderStyle(Cell cell, String elementName, Attributes atts) {
		setStyleInternal(cell, new AttributesToElementAdapter(elementName, atts), true);
	}

	/**
	 * Returns null and leaves the cell's current style unchanged when the definition has no style
	 * or font attribute and is not a header. The returned style is not used by the public setStyle
	 * methods.
	 */
	private CellStyle setStyleInternal(Cell cell, Element cellDefinition, boolean isHeader) {
		if (!hasStyleAttributes(cellDefinition) && !isHeader) {
			return null;
		}

		CellStyle cellStyle;

		if (isHeader) {
			// Header styles skip the cache because the bold and center steps below change them
			// after creation, so they cannot be shared with ordinary cells.
			cellStyle = createStyle(cellDefinition, isHeader);
			// Runs after createStyle, so a header is always bold and centered, even when the
			// definition sets bold="false" or another horizontalAlignment.
			workbook.getFontAt(cellStyle.getFontIndex()).setBold(true);
			cellStyle.setAlignment(HorizontalAlignment.CENTER);
		} else {
			Optional<CellStyle> knownStyle = knownStyles.findStyleFor(cellDefinition);
			if (knownStyle.isPresent()) {
				cellStyle = knownStyle.get();
			} else {
				cellStyle = createStyle(cellDefinition, isHeader);
				knownStyles.addStyle(cellStyle, cellDefinition);
			}
		}
		cell.setCellStyle(cellStyle);
		return cellStyle;
	}

	/**
	 * Autofit wins over width, and with autofit false and a null width the column is left
	 * unchanged.
	 */
	public void setColumnProperties(Sheet sheet, int indexColumn, boolean autofit, Integer width) {

		if (indexColumn < 0) {
			throw new AdapterExecutionException(
					"The id of the column has to be greater or equal than zero", -1);
		}

		if (autofit) {
			sheet.autoSizeColumn(indexColumn);
		} else if (width != null) {
			// column width is given in 1/256 of a character, capped at 255 characters
			sheet.setColumnWidth(indexColumn, width > 255 ? 65280 : width * 256);
		}

	}

	/**
	 * The row is created if it does not exist yet, so calling this for an empty row still leaves a
	 * row object in the sheet.
	 */
	public void setRowProperties(Sheet sheet, int indexRow, boolean autofit, Float height) {

		if (indexRow < 0) {
			throw new AdapterExecutionException(
					"The id of the row has to be greater or equal than zero", -1);
		}

		Row row = sheet.getRow(indexRow);
		if (row == null) {
			row = sheet.createRow(indexRow);
		}
		if (autofit) {
			// Passing -1 to setHeightInPoints resets the row to the sheet's default height instead
			// of a fixed one.
			row.setHeightInPoints(-1f);
		} else if (height != null) {
			// Heights above 409 points are cut to 409, so 500f gives 409f and 20.5f stays 20.5f.
			row.setHeightInPoints(height > 409 ? 409 : height);
		}

	}

	/**
	 * The order matters: borderStyle applies the general border before the per-side ones, and
	 * borderColorStyle does the same for colors, so a specific side always overrides the shared
	 * value. Each step reads only its own attributes and reports its own errors, so one bad value
	 * does not stop the others.
	 */
	private CellStyle createStyle(Element cellDefinition, boolean isHeader) {
		CellStyle cellStyle = workbook.createCellStyle();

		fontStyles(cellDefinition, cellStyle, isHeader);
		formatStyle(cellDefinition, cellStyle);
		borderStyle(cellDefinition, cellStyle);
		borderColorStyle(cellDefinition, cellStyle);
		cellColorStyle(cellDefinition, cellStyle);
		orientationStyle(cellDefinition, cellStyle);
		cellSizeStyle(cellDefinition, cellStyle);

		return cellStyle;
	}

	private void fontStyles(Element cellDefinition, CellStyle cellStyle, boolean isHeader) {
		Font font;
		if (isHeader) {
			font = createNewFont(cellDefinition);
		} else {
			// A non-header definition reuses a font registered for an equal definition. Otherwise
			// it creates a new one and registers it. Header fonts are not registered, because they
			// are bolded after creation.
			Optional<Font> knownFont = knownStyles.findFontFor(cellDefinition);
			if (knownFont.isPresent()) {
				font = knownFont.get();
			} else {
				font = createNewFont(cellDefinition);
				knownStyles.addFont(font, cellDefinition);
			}
		}

		cellStyle.setFont(font);

		// horizontalAlignment and verticalAlignment must exactly match a POI enum constant name,
		// such as "CENTER" or "TOP". The case is not adjusted, so "center" is reported as unknown.
		if (cellDefinition.attributeValue(HORIZONTAL_ALIGNMENT) != null) {
			try {
				cellStyle.setAlignment(HorizontalAlignment.valueOf(cellDefinition.attributeValue(HORIZONTAL_ALIGNMENT)));
			} catch (IllegalArgumentException e) {
				errors.addIssueForCell("The horizontal alignment value is unknown: " + cellDefinition.attributeValue(HORIZONTAL_ALIGNMENT), cellDefinition);
			}
		}
		if (cellDefinition.attributeValue(VERTICAL_ALIGNMENT) != null) {
			try {
				cellStyle.setVerticalAlignment(
						VerticalAlignment.valueOf(cellDefinition.attributeValue(VERTICAL_ALIGNMENT)));
			} catch (IllegalArgumentException ex) {
				errors.addIssueForCell("The vertical alignment value is unknown:"  + cellDefinition.attributeValue(VERTICAL_ALIGNMENT), cellDefinition);
			}
		}
	}

	/**
	 * Each attribute is applied on its own, so a bad value is reported and skipped while the rest
	 * still shape the font.
	 */
	private Font createNewFont(Element cellDefinition) {
		Font font = workbook.createFont();

		setColorValue(FONT_COLOR_ATTRIB, cellDefinition, font::setColor);

		setBooleanValue(BOLD_ATTRIB, cellDefinition, font::setBold);
		setBooleanValue(ITALIC_ATTRIB, cellDefinition, font::setItalic);

		if (cellDefinition.attributeValue(FONT_NAME_ATTRIB) != null) {
			font.setFontName(cellDefinition.attributeValue(FONT_NAME_ATTRIB));
		}

		if (cellDefinition.attributeValue(FONT_HEIGHT_ATTRIB) != null) {
			try {
				// Only whole numbers that fit in a short are accepted, so "11" works and "11.5" is
				// reported as not a number.
				font.setFontHeightInPoints(Short.parseShort(cellDefinition.attributeValue(FONT_HEIGHT_ATTRIB)));
			} catch (NumberFormatException e) {
				errors.addIssueForCell("The font height value is not a number", cellDefinition);
			}
		}

		if (cellDefinition.attributeValue(UNDERLINE_ATTRIB) != null) {
			byte underline = underLineValue(cellDefinition.attributeValue(UNDERLINE_ATTRIB));
			// underLineValue returns -1 for an unknown name, and the Font underline constants it
			// maps to are all zero or more, so this check separates valid values from the error
			// case.
			if (underline > -1) {
				font.setUnderline(underline);
			} else {
				errors.addIssueForCell("The underline value is unknown: " + cellDefinition.attributeValue(UNDERLINE_ATTRIB), cellDefinition);
			}
		}
		return font;
	}

	private void formatStyle(Element cellDefinition, CellStyle cellStyle) {
		if (cellDefinition.attributeValue(FORMAT_NUMBER_ATTRIB) != null) {
			String formatNumber = cellDefinition.attributeValue(FORMAT_NUMBER_ATTRIB);
			short format = formatValue(formatNumber,
					workbook);
			cellStyle.setDataFormat(format);
		}
	}

	private void borderColorStyle(Element cellDefinition, CellStyle cellStyle) {
		// The shared borderColor is set on all four sides first. Any borderColorTop, Right, Bottom
		// or Left below then overrides its own side only.
		if (cellDefinition.attributeValue(BORDER_COLOR_ATTRIB) != null) {
			try {
				short color = colorValue(cellDefinition.attributeValue(BORDER_COLOR_ATTRIB));
				cellStyle.setBottomBorderColor(color);
				cellStyle.setTopBorderColor(color);
				cellStyle.setLeftBorderColor(color);
				cellStyle.setRightBorderColor(color);
			} catch (IllegalArgumentException e) {
				errors.addIssueForCell("The border color is invalid: " + cellDefinition.attributeValue(BORDER_COLOR_ATTRIB),
						cellDefinition);
			}
		}

		setColorValue(BORDER_COLOR_TOP_ATTRIB, cellDefinition, cellStyle::setTopBorderColor);

		setColorValue(BORDER_COLOR_RIGHT_ATTRIB, cellDefinition, cellStyle::setRightBorderColor);

		setColorValue(BORDER_COLOR_BOTTOM_ATTRIB, cellDefinition, cellStyle::setBottomBorderColor);

		setColorValue(BORDER_COLOR_LEFT_ATTRIB, cellDefinition, cellStyle::setLeftBorderColor);
	}

	private void orientationStyle(Element cellDefinition, CellStyle cellStyle) {
		if (cellDefinition.attributeValue(ORIENTATION_ATTRIB) != null) {
			if (cellDefinition.attributeValue(ORIENTATION_ATTRIB)
					.equalsIgnoreCase(ORIENTATION_VERTICAL)) {
				// "vertical" and "horizontal" are matched ignoring case and become 90 and 0
				// degrees. Any other value must be an integer, so "45" rotates by 45 and "45.5" is
				// reported.
				cellStyle.setRotation((short) 90);
			} else if (cellDefinition.attributeValue(ORIENTATION_ATTRIB)
					.equalsIgnoreCase(ORIENTATION_HORIZONTAL)) {
				cellStyle.setRotation((short) 0);
			} else {
				try {
					int orientation = Integer
							.parseInt(cellDefinition.attributeValue(ORIENTATION_ATTRIB));
					cellStyle.setRotation((short) orientation);
				} catch (NumberFormatException e) {
					errors.addIssueForCell("The orientation value "
							+ cellDefinition.attributeValue(ORIENTATION_ATTRIB) + " is not a number",
							cellDefinition);
				}
			}
		}
	}

	private void cellSizeStyle(Element cellDefinition, CellStyle cellStyle) {
		if (cellDefinition.attributeValue(WRAP_TEXT) != null) {
			// Boolean.valueOf is true only for "true" in any case, so any other value turns
			// wrapping off without reporting an issue.
			cellStyle.setWrapText(Boolean.valueOf(cellDefinition.attributeValue(WRAP_TEXT)));
		}
	}

	/**
	 * Named presets map to fixed format patterns, and any other string is passed on as a raw Excel
	 * pattern, for example "0.000". getFormat returns the workbook index for the pattern and
	 * registers the pattern first if it is not present yet.
	 */
	private short formatValue(String stringFormat, Workbook workbook) {
		CreationHelper createHelper = workbook.getCreationHelper();
		DataFormat dataFormat = createHelper.createDataFormat();
		short format;
		switch (stringFormat) {
			case "number1":
				format = dataFormat.getFormat("0.00");
				break;
			case "number2":
				format = dataFormat.getFormat("0.00;[Red]0.00");
				break;
			case "number3":
				format = dataFormat.getFormat("0.00_ ;-0.00");
				break;
			case "number4":
				format = dataFormat.getFormat("0.00_ ;[Red]-0.00");
				break;
			case "currency1":
				format = dataFormat.getFormat("#,##0.00 \u20ac");
				break;
			case "currency2":
				format = dataFormat.getFormat("#,##0.00 \u20ac;[Red]#,##0.00 \u20ac");
				break;
			case "currency3":
				format = dataFormat.getFormat("#,##0.00 \u20ac;-#,##0.00 \u20ac");
				break;
			case "currency4":
				format = dataFormat.getFormat("#,##0.00 \u20ac;[Red]-#,##0.00 \u20ac");
				break;
			case "accounting":
				// Resolves to the same pattern as "currency4", so both names give the same format
				// index.
				format = dataFormat.getFormat("#,##0.00 \u20ac;[Red]-#,##0.00 \u20ac");
				break;
			case "date":
				format = dataFormat.getFormat("dd/mm/yyyy");
				break;
			case "time":
				format = dataFormat.getFormat("[$-x-systime]h:mm:ss AM/PM");
				break;
			case "percentage":
				format = dataFormat.getFormat("0.00%");
				break;
			case "fraction":
				format = dataFormat.getFormat("# ?/?");
				break;
			case "scientific":
				format = dataFormat.getFormat("0.00E+00");
				break;
			case "text":
				format = dataFormat.getFormat("@");
				break;
			case "postalCode":
				format = dataFormat.getFormat("00000");
				break;
			case "telephone":
				format = dataFormat.getFormat("[<=9999999]###-####;(###) ###-####");
				break;
			default:
				format = dataFormat.getFormat(stringFormat);
		}
		return format;
	}

	private void borderStyle(Element cellDefinition, CellStyle cellStyle) {
		if (cellDefinition.attributeValue(BORDER_ATTRIB) != null) {
			// The value is upper-cased before the BorderStyle lookup, so "thin" and "THIN" both
			// resolve. An unknown name gives null, which is reported here.
			BorderStyle borderStyle = borderValue(
					cellDefinition.attributeValue(BORDER_ATTRIB).toUpperCase());
			if (borderStyle != null) {
				cellStyle.setBorderBottom(borderStyle);
				cellStyle.setBorderLeft(borderStyle);
				cellStyle.setBorderRight(borderStyle);
				cellStyle.setBorderTop(borderStyle);
			} else {
				errors.addIssueForCell("the borderis invalid:" + cellDefinition.attributeValue(BORDER_ATTRIB),
						cellDefinition);
			}
		}

		setBorderStyle(BORDER_TOP_ATTRIB, cellDefinition, cellStyle::setBorderTop);

		setBorderStyle(BORDER_RIGHT_ATTRIB, cellDefinition, cellStyle::setBorderRight);

		setBorderStyle(BORDER_BOTTOM_ATTRIB, cellDefinition, cellStyle::setBorderBottom);

		setBorderStyle(BORDER_LEFT_ATTRIB, cellDefinition, cellStyle::setBorderLeft);
	}

	/**
	 * Returns true only when the attribute is present and its color was applied. cellColorStyle
	 * relies on this to decide whether to set the fill pattern.
	 */
	private boolean setColorValue(String attr, Element cellDefinition, Consumer<Short> setter) {
		if (cellDefinition.attributeValue(attr) != null) {
			try {
				setter.accept(colorValue(cellDefinition.attributeValue(attr)));
				return true;
			} catch (IllegalArgumentException e) {
				errors.addIssueForCell("The " + attr + " is invalid: " + cellDefinition.attributeValue(attr),
						cellDefinition);
				return false;
			}
		}
		return false;
	}

	private void setBooleanValue(String attr, Element cellDefinition, Consumer<Boolean> setter) {
		String attributeValue = cellDefinition.attributeValue(attr);
		if (attributeValue != null) {
			// Only "true" or "false", in any case, are accepted; a value such as "yes" or "1" is
			// reported instead of being read as false.
			if (attributeValue.equalsIgnoreCase("true") || attributeValue.equalsIgnoreCase("false")) {
				setter.accept(Boolean.parseBoolean(attributeValue));
			} else {
				errors.addIssueForCell("The " + attr + " value needs to be true or false: "
						+ attributeValue, cellDefinition);
			}
		}
	}

	private void setBorderStyle(String attr, Element cellDefinition, Consumer<BorderStyle> setter) {
		if (cellDefinition.attributeValue(attr) != null) {
			BorderStyle borderStyle = borderValue(cellDefinition.attributeValue(attr).toUpperCase());
			if (borderStyle != null) {
				setter.accept(borderStyle);
			} else {
				errors.addIssueForCell("the " + attr + "is invalid:"
						+ cellDefinition.attributeValue(attr), cellDefinition);
			}
		}
	}

	private void cellColorStyle(Element cellDefinition, CellStyle cellStyle) {

		boolean setFillPattern = false;
		// HSSF can only store palette indexes, so its fill color goes through colorValue. XSSF can
		// store true RGB, so it gets its own method. Any other Workbook implementation gets no
		// cell color at all.
		if (workbook instanceof HSSFWorkbook) {
			setFillPattern = setColorValue(CELL_COLOR_ATTRIB, cellDefinition, cellStyle::setFillForegroundColor);
		} else if (workbook instanceof XSSFWorkbook) {
			setFillPattern = setColorStyleXSSF(CELL_COLOR_ATTRIB, cellDefinition,
					(XSSFCellStyle) cellStyle);
		}

		if (setFillPattern) {
			// Without a solid pattern the foreground color would not appear, so the pattern is set
			// only when a color was applied.
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}

	}

	private boolean setColorStyleXSSF(String attr, Element cellDefinition,
			XSSFCellStyle cellStyle) {
		if (cellDefinition.attributeValue(attr) != null) {
			try {
				// Reads CELL_COLOR_ATTRIB directly rather than attr, so the lookup always uses the
				// cellColor value.
				byte[] rgbBytes = getRGBBytes(cellDefinition.attributeValue(CELL_COLOR_ATTRIB));
				if (rgbBytes != null) {
					cellStyle.setFillForegroundColor(
							new XSSFColor(rgbBytes, new DefaultIndexedColorMap()));
				} else {
					// When the value is not RGB or hex, it is read as an IndexedColors name. An
					// unknown name throws IllegalArgumentException, which the catch below reports.
					cellStyle.setFillForegroundColor(IndexedColors
							.valueOf(cellDefinition.attributeValue(CELL_COLOR_ATTRIB).toUpperCase())
							.getIndex());
				}
				return true;
			} catch (IllegalArgumentException e) {
				errors.addIssueForCell(
						"The " + attr + "is invalid:" + cellDefinition.attributeValue(attr),
						cellDefinition);
				return false;
			}
		}
		return false;
	}

	private byte underLineValue(String underline) {
		byte ret;
		switch (underline.toUpperCase()) {
			case "DOUBLE":
				ret = Font.U_DOUBLE;
				break;
			case "DOUBLE_ACCOUNTING":
				ret = Font.U_DOUBLE_ACCOUNTING;
				break;
			case "SINGLE":
				ret = Font.U_SINGLE;
				break;
			case "SINGLE_ACCOUNTING":
				ret = Font.U_SINGLE_ACCOUNTING;
				break;
			case "NONE":
				ret = Font.U_NONE;
				break;
			default:
				ret = -1;

		}
		return ret;
	}

	/**
	 * Tries hex, then "r,g,b", then an IndexedColors name, and returns a palette index in every
	 * case. For example, "#FF0000" becomes 255, 0, 0, which is mapped to the nearest palette
	 * color. An unknown name makes IndexedColors.valueOf throw IllegalArgumentException, which
	 * callers catch and report.
	 */
	private short colorValue(String color) {
		Matcher hexMatcher = HEX_COLOR.matcher(color);
		if (hexMatcher.matches()) {
			return getExcelColorHSSFByRGB(Integer.parseInt(hexMatcher.group(1), 16),
					Integer.parseInt(hexMatcher.group(2), 16),
					Integer.parseInt(hexMatcher.group(3), 16));
		}
		Matcher rgbMatcher = RGB_COLOR.matcher(color);
		if (rgbMatcher.matches()) {
			return getExcelColorHSSFByRGB(Integer.parseInt(rgbMatcher.group(1)),
					Integer.parseInt(rgbMatcher.group(2)),
					Integer.parseInt(rgbMatcher.group(3)));
		}
		return IndexedColors.valueOf(color.toUpperCase()).getIndex();
	}

	private byte[] getRGBBytes(String color) {
		// Both matchers are built up front, but the RGB one is only tested when the hex form does
		// not match.
		byte[] rgbBytes = new byte[3];
		Matcher hexMatcher = HEX_COLOR.matcher(color);
		Matcher rgbMatcher = RGB_COLOR.matcher(color);

		if (hexMatcher.matches()) {
			rgbBytes[0] = (byte) Integer.parseInt(hexMatcher.group(1), 16);
			rgbBytes[1] = (byte) Integer.parseInt(hexMatcher.group(2), 16);
			rgbBytes[2] = (byte) Integer.parseInt(hexMatcher.group(3), 16);

		} else if (rgbMatcher.matches()) {
			// The byte cast keeps only the low 8 bits, so 200 is stored as -56 with the same bit
			// pattern. A value such as 300 wraps to 44.
			rgbBytes[0] = (byte) Integer.parseInt(rgbMatcher.group(1));
			rgbBytes[1] = (byte) Integer.parseInt(rgbMatcher.group(2));
			rgbBytes[2] = (byte) Integer.parseInt(rgbMatcher.group(3));
		} else {
			rgbBytes = null;
		}

		return rgbBytes;
	}

	private BorderStyle borderValue(String name) {
		try {
			// Returns null instead of throwing for an unknown name, so callers can report the
			// issue with the attribute name they were handling.
			return BorderStyle.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// non-HSSF workbooks borrow the default palette of a temporary HSSF workbook
	private short getExcelColorHSSFByRGB(int r, int g, int b) {
		// For a non-HSSF workbook, a new HSSF workbook is created on every call just to read its
		// default palette. The returned index points into that default palette, not a customized
		// one.
		HSSFWorkbook hwb;
		if (workbook instanceof HSSFWorkbook) {
			hwb = (HSSFWorkbook) workbook;
		} else {
			hwb = new HSSFWorkbook();
		}
		HSSFPalette palette = hwb.getCustomPalette();
		// findSimilarColor returns the closest existing palette entry, so an RGB value that is not
		// in the palette is rounded to a nearby color rather than added.
		HSSFColor rgbColor = palette.findSimilarColor(r, g, b);
		return rgbColor.getIndex();
	}

	private boolean hasStyleAttributes(Element cellDefinition) {
		// Stops at the first attribute found in either set; a definition whose attributes are all
		// unrelated returns false.
		for (int i = 0; i < cellDefinition.attributeCount(); i++) {
			if (STYLE_ATTRIBUTES.contains(cellDefinition.attribute(i).getName()) ||
					FONT_ATTRIBUTES.contains(cellDefinition.attribute(i).getName())){
				return true;
			}
		}
		return false;
	}
}
