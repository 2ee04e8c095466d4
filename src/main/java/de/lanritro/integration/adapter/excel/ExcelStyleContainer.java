package de.lanritro.integration.adapter.excel;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.dom4j.Element;

/**
 * Container for managing the styles for {@link ExcelStyleWriter}.
 */
public class ExcelStyleContainer
{

    /**
     * Map of all styles added.
     */
    private Map<String, CellStyle> usedStyles = new HashMap<>();
    /**
     * Map of all fonts added.
     */
    private Map<String, Font> fonts = new HashMap<>();

    /**
     * List of available attributes for style. These can be seen as keys to be used.
     */
    private List<String> orderedStyleAttributes = new ArrayList<>(ExcelStyleWriter.STYLE_ATTRIBUTES);
    /**
     * List of available attributes for font. These can be seen as keys to be used.
     */
    private List<String> orderedFontAttributes;

    public ExcelStyleContainer()
    {
        super();
        // The style list also takes the font attributes, so two definitions that differ only in
        // font never share a style. Both lists are sorted by natural order, which fixes the order
        // of parts in the key.
        orderedStyleAttributes.addAll(ExcelStyleWriter.FONT_ATTRIBUTES);
        orderedStyleAttributes.sort(null);
        orderedFontAttributes = new ArrayList<>(ExcelStyleWriter.FONT_ATTRIBUTES);
        orderedFontAttributes.sort(null);
    }

    /**
     * Finds a style according to the style attributes on the element passed. It uses the keys on these attributes such
     * as name, bold, ... The values will be used as well.
     *
     * @param cellDefinition the Xml style element to look for.
     * @return the found style or nothing.
     * @see #orderedStyleAttributes
     */
    public Optional<CellStyle> findStyleFor(Element cellDefinition)
    {
        // Two elements with the same attribute values find the same style, regardless of attribute
        // order or letter case.
        return Optional.ofNullable(usedStyles.get(computeStringKey(cellDefinition, orderedStyleAttributes)));
    }

    /**
     * Adds a style and associates it with a key according to the attributes on the element.
     *
     * @param cellStyle    the style to be added.
     * @param cellDefintion the style Xml element to be used.
     * @see #orderedStyleAttributes
     */
    public void addStyle(CellStyle cellStyle, Element cellDefintion)
    {
        // A second style with an equal key replaces the first.
        usedStyles.put(computeStringKey(cellDefintion, orderedStyleAttributes), cellStyle);
    }

    /**
     * Finds a font according to the font attributes on the element passed. It uses the keys on these attributes such as
     * name, bold, ... The values will be used as well.
     *
     * @param cellDefinition the Xml font element to look for.
     * @return the found font or nothing.
     * @see #orderedFontAttributes
     */
    public Optional<Font> findFontFor(Element cellDefinition)
    {
        return Optional.ofNullable(fonts.get(computeStringKey(cellDefinition, orderedFontAttributes)));
    }

    /**
     * Adds a font and associates it with a key according to the attributes on the element.
     *
     * @param font          the font to be added.
     * @param cellDefinition the font Xml element to be used.
     * @see #orderedFontAttributes
     */
    public void addFont(Font font, Element cellDefinition)
    {
        fonts.put(computeStringKey(cellDefinition, orderedFontAttributes), font);
    }

    /**
     * Calculates an identifier for an element based on the attributes available.
     *
     * @param cellDefinition         the Xml element containing the attributes configuring the cell, style or font. This
     *                               is used to access the correct Excel cell, style or font.
     * @param availableAttributeNames the available properties for the values in the style or font list
     * @return a key depending uniquely on the style attributes.
     */
    private String computeStringKey(Element cellDefinition, List<String> availableAttributeNames)
    {
        StringBuilder keyBuilder = new StringBuilder();
        for (String attribute : availableAttributeNames)
        {
            String value = cellDefinition.attributeValue(attribute);
            // Absent and empty attributes are skipped, so both give the same key. An element with
            // none of the listed attributes yields the empty key.
            if (!Strings.isNullOrEmpty(value))
            {
                keyBuilder.append(attribute).append('=').append(value).append(", ");
            }
        }
        // The key is lowercased, so names and values match case-insensitively. With listed
        // attributes a and b set to "Red" and "10", the key is "a=red, b=10, ".
        return keyBuilder.toString().toLowerCase();
    }

}
