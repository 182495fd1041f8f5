package com.telverio.epglib.L300.DataCharacteristics

import com.telverio.epglib.EPGData
import com.telverio.epglib.IEPGValue

/**
 * This explains how to read/write (serialize/deserialize) an EPG characteristic's value
 */
abstract class L300DataCharacteristic(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) {
    val epgData = data; //reference to underlying data structure

    init {
        // Runs during base construction, before any subclass property initializers, so getValues
        // overrides must rely only on the passed data and not on subclass fields.
        setupValues(data, charID, update);
    }

    /**
     * Describe the name of the characteristic
     */
    public abstract fun getName(): String;

    /**
     * Return list of parameters part of this characteristic. this gives a live reference
     */
    public abstract fun getValues(data: EPGData): Array<IEPGValue>?;

    /**
     * Return the EPG Data serialized to byte array for sending
     */
    public abstract fun getData(): ByteArray;

    /**
     * Convert the byte array to EPG data
     */
    public abstract fun setData(data: ByteArray?);

    /**
     * This starts monitoring all values for changes
     */
    private fun setupValues(data: EPGData, charID: Int, update: IEPGValue.IUpdateDelegate) {
        // A null result, as from Leg Status, leaves every value without a delegate or tag.
        val values = getValues(data);
        if (values != null) {
            for (value in values) {
                value.updateDelegate = update
                value.tag = charID;
            }
        }
    }

    open fun getDescription(): String? {
        if(getName() != null)
        {
            var description = "";
            // Any position outside UPPER/LOWER or leg outside LEFT/RIGHT adds nothing, so LOWER
            // and LEFT turn "EPG Config" into "EPG Config Lower Left".
            when (epgData.legPosition)
            {
                EPGData.LEG_POSITION.UPPER ->
                    description += " Upper";
                EPGData.LEG_POSITION.LOWER ->
                    description+=" Lower";
                else -> {}
            }

            when (epgData.leg)
            {
                EPGData.LEG.LEFT ->
                    description+=" Left";
                EPGData.LEG.RIGHT ->
                    description+=" Right";
                else -> {}
            }
            return getName() + description;
        }

        return null;
    }

}
