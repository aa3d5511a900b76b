package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * An Item in a configuration tree
 * 
 */
public abstract class Item extends ConfigElement {
    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
            + "(c) Copyright Example Vendor Inc. 2005, 2014\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA "
            + "ADP Schedule Contract with Example Vendor Inc.";

    /**
     * Item value
     */
    protected String value;

    /**
     * Item default value
     */
    protected String valueDefault;

    /**
     * "Is Dynamic" flag
     */
    protected boolean isDynamic;

    // static Logger for logging support
    private static final IDWLLogger logger = DWLLoggerManager
            .getLogger(Item.class);

    /**
     * Key into ConfigurationRepositoryStrings_.properties
     */
    private static final String EXCEPTION_INVALID_BOOLEAN_VALUE = "Exception_Item_InvalidBooleanValue";

    /**
     * Key into ConfigurationRepositoryStrings_.properties
     */
    private static final String WARN_VAUEIS_SAME = "Warn_Item_ValueIsSame";

    /**
     * Creates a new Item.
     * 
     * @param name
     *                Name of the item
     * @param value
     *                Value
     * @param valueDefault
     *                Default value
     * @param parent
     *                Parent node
     * @param isNew
     *                Flag to indicate the item is new
     * @param lastUpdateUser
     *                Last updated user
     * @param readOnly
     *                Flag to indicate if this node is read only
     * @param isDynamic
     *                flag to indicate if item value is dynamic
     */
    protected Item(String name, String value, String valueDefault,
            Node parent, boolean isNew, String lastUpdateUser, boolean readOnly, boolean isDynamic) {
        super(name, parent, isNew, lastUpdateUser, readOnly);
        this.value = value;
        this.valueDefault = valueDefault;
        this.isDynamic = isDynamic;
    }

    /**
     * Returns the value of this Item. If an explicit value has been specified,
     * it is returned. Otherwise, the value returned is the <i>default </i>
     * value, if one is available.
     * 
     * @return the (String form of) value of this Item.
     */
    public String getValue() {
        // May return null when neither an explicit nor a default value is set.
        if (value == null)
            return valueDefault;

        return value;
    }

    /**
     * Returns the int value of this Item. If an explicit value has been
     * specified, it is returned. Otherwise, the value returned is the
     * <i>default </i> value, if one is available.
     * 
     * @return the int value of this Item.
     */
    public int getIntValue() {
        // The text must be a plain decimal integer, e.g. value null and default "30" gives 30.
        // Non-numeric or null text throws NumberFormatException from Integer.parseInt.
        if (value == null)
            return Integer.parseInt(valueDefault);

        return Integer.parseInt(value);
    }

    /**
     * Returns the long value of this Item. If an explicit value has been
     * specified, it is returned. Otherwise, the value returned is the
     * <i>default </i> value, if one is available.
     * 
     * @return the long value of this Item.
     */
    public long getLongValue() {
        // Long.parseLong throws NumberFormatException for non-numeric or null text.
        if (value == null)
            return Long.parseLong(valueDefault);

        return Long.parseLong(value);
    }

    /**
     * Returns the double value of this Item. If an explicit value has been
     * specified, it is returned. Otherwise, the value returned is the
     * <i>default </i> value, if one is available.
     * 
     * @return the double value of this Item.
     */
    public double getDoubleValue() {
        // Unlike the integer getters, Double.parseDouble throws NullPointerException when both
        // values are null.
        if (value == null)
            return Double.parseDouble(valueDefault);

        return Double.parseDouble(value);
    }

    /**
     * Returns the boolean value of this Item. If an explicit value has been
     * specified, it is returned. Otherwise, the value returned is the
     * <i>default </i> value.
     * 
     * @return the boolean value of this Item.
     */
    public boolean getBooleanValue() throws ConfigurationRepositoryException {
        String thisV;

        if (value == null)
            thisV = valueDefault;
        else
            thisV = value;

        // The match ignores case, so "TRUE" and "False" are accepted, while "yes" or "1" raise
        // ConfigurationRepositoryException. With both values null, thisV is null and this line
        // throws NullPointerException.
        if (thisV.equalsIgnoreCase("true"))
            return true;
        else if (thisV.equalsIgnoreCase("false"))
            return false;
        else
            throw new ConfigurationRepositoryException(ResourceBundleHelper
                            .resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                                    EXCEPTION_INVALID_BOOLEAN_VALUE));
    }

    /**
     * Returns the date value of this Item. If an explicit value has been
     * specified, it is returned. Otherwise, the value returned is the
     * <i>default </i> value, if one is available.
     * 
     * @return the date value of this Item.
     */
    public Date getDateValue() throws ConfigurationRepositoryException {
        // A new DateFormat is taken on each call, so no instance is shared between threads;
        // DateFormat is not thread-safe. It uses the default locale's DEFAULT date style, so
        // stored text must follow that format. Parse failures are logged and rethrown wrapped.
        try {
            Date result;
            if (value == null)
                result = DateFormat.getDateInstance().parse(valueDefault);
            else
                result = DateFormat.getDateInstance().parse(value);
            return result;
        } catch (ParseException e) {
            logger.error(e);
            throw new ConfigurationRepositoryException(e);
        }
    }

    /**
     * Returns the default value of this Item.
     * 
     * @return the default value of this Item.
     */
    public String getValueDefault() {
        return valueDefault;
    }

    /**
     * Sets the value of this Item. The <code>value</code> parameter <i>may </i>
     * be <code>null</code>, in which case the default value is assumed, if
     * one is available.
     * 
     * @param value
     *                the value of this Item.
     */
    public void setValue(String value) throws ConfigurationRepositoryException {
       // a clean item (0) becomes changed (2)
       if (dirtyMarkers == 0) {
            // Marks the item changed even when the new value equals the old one. A new item (1)
            // keeps its marker.
            dirtyMarkers = 2;
        }

        this.value = value;
    }

    /**
     * Convenience method to reset this Item by setting the value to null, thus
     * allowing the default value to be picked up by getValue()
     */
    public void reset() {
        // Only an explicit value counts as a change; resetting an item already on its default
        // leaves a clean marker clean.
        if (dirtyMarkers == 0 && value != null)
            dirtyMarkers = 2;

        value = null;
    }

    /**
     * Remove Item from parent Node
     */
    protected void removeFromParent() {
        // Removes from the raw set, which also holds deleted siblings.
        parentNode.childItems.remove(this);
    }

    /**
     * @param thisValue
     *                    value to compare
     * @return true if value is equals to this item's value
     */
    private boolean valueIsSame(String thisValue) {
        // A null argument is never the same, even when the stored value is also null. The outcome
        // is logged at warning level on every call.
        boolean isSame = false;

        if (thisValue != null)
            isSame = thisValue.equals(value);
        if (logger.isWarnEnabled())
            logger.warn(ResourceBundleHelper
                    .resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                            WARN_VAUEIS_SAME, new Object[] { Boolean
                                    .valueOf(isSame) }));

        return isSame;
    }

    /**
     * Returns the "Dynamic" flag
     * @return isDynamic flag
     */
    public boolean isDynamic() {
        return isDynamic;
    }

    /**
     * Sets the dirty marker: new (1), clean (0) or changed (2).
     * 
     * @param i
     *                the dirty marker
     */
    public void setDirtyMarker(int i) {
        // No range check; any int is stored as given.
        dirtyMarkers = i;
    }

    /**
     * Returns the canonical name of the node.
     * 
     * @return the canonical name of the node.
     */
    public String getCanonicalName() {
        // An item directly under the root has just its own name as canonical name, e.g. "timeout",
        // with no path before it.
        if (parentNode.isRootNode()) // return only child's name as canonical
                                     // name
            return name;
        else
            return super.getCanonicalName();
    }

}
