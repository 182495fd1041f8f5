/*
 * EPGData holds the settings and status of one EPG as a set of EPGValue fields. Each field starts
 * from a fixed default and gets this object as its second argument. The device's leg placement is
 * tracked by leg and legPosition. The constructor sets legPosition, and assigning nodePosition
 * later maps a placement code onto both leg and legPosition. GaitPhaseSettings defines a five-byte
 * layout for reading and writing its fields through a ByteBuffer.
 */
package com.telverio.epglib

import java.nio.ByteBuffer

/**
 * legPosition is a plain constructor parameter, not a property; it is copied into the legPosition
 * property as the last step of the init block.
 */
class EPGData(// Retain a reference to the EPG initialized with this data
        var epg: IEPG,
        legPosition: LEG_POSITION)
{

    enum class LEG {
        UNASSIGNED,
        LEFT,
        RIGHT
    }

    enum class LEG_POSITION {
        UNASSIGNED,
        UPPER,
        LOWER
    }

    enum class MUSCLE_SELECTION {
        QUADS,
        HAMS,
        NA
    }

    enum class THIGH_POSITION {
        NA,
        LATERAL,
        MEDIAL
    }

    enum class GAIT_PHASE_TYPE {
        SWING,
        STANCE
    }

    /**
     * Helper class for managing software versions
     */
    class SoftwareVersions {
        /**
         * Being inner, each Version belongs to one SoftwareVersions instance; toString joins the
         * three parts, so major 1, minor 4, rev 12 prints "1.4.12".
         */
        inner class Version {
            var major = 0
            var minor = 0
            var rev = 0

            override fun toString(): String {
                return "$major.$minor.$rev"
            }
        }

        var epgApplication = Version()
        var softdevice = Version()
        var connectivity = Version()
    }

    class StimLevelDefaults {
        var gaitDefault = 5
        var trainingDefault = 5
        var bikeDefault = 5
    }

    class ChannelAmplitudes {
        var channel1 = 0
        var channel2 = 0
        var channel3 = 0
    }

    enum class TestStimType {
        Gait,
        Bike;

        /**
         * Gait encodes as byte 0 and every other constant (only Bike) as byte 1.
         */
        val data: Byte
            get() = if (this == Gait) 0.toByte() else 1.toByte()
    }

    class RampSettings {
        var rampDown = 0
        var rampUp = 0
    }

    class GaitPhaseSettings {
        var phaseEnabled = false
        var stimOffPcnt = 0
        var stimOnPcnt = 0
        var phaseOn: GAIT_PHASE_TYPE =
                GAIT_PHASE_TYPE.SWING
        var phaseOff: GAIT_PHASE_TYPE =
                GAIT_PHASE_TYPE.STANCE

        /**
         * Reads five consecutive bytes from the buffer's current position: enabled flag, phaseOn,
         * stimOnPcnt, phaseOff, stimOffPcnt. This matches the order serialize writes. The position
         * advances by five, and ByteBuffer throws BufferUnderflowException if fewer than five
         * bytes remain.
         */
        fun deserialize(buff: ByteBuffer) {
            // Only exactly 1 counts as enabled; 0, 2 or any other value gives false.
            phaseEnabled = buff.get() == 1.toByte()
            phaseOn =
                    if (buff.get() == 0.toByte()) GAIT_PHASE_TYPE.SWING else GAIT_PHASE_TYPE.STANCE
            // The mask reads the byte as unsigned, so byte 0xC8 (-56 signed) becomes 200 rather
            // than -56.
            stimOnPcnt = buff.get().toInt() and 0xFF
            phaseOff =
                    if (buff.get() == 0.toByte()) GAIT_PHASE_TYPE.SWING else GAIT_PHASE_TYPE.STANCE
            stimOffPcnt = buff.get().toInt() and 0xFF
        }

        /**
         * Writes the same five-byte layout deserialize reads, so a round trip keeps every field
         * when percentages are within 0..255. ByteBuffer throws BufferOverflowException if fewer
         * than five bytes of space remain.
         */
        fun serialize(buff: ByteBuffer) {
            buff.put(if (phaseEnabled) 1.toByte() else 0.toByte())
            buff.put(if (phaseOn == GAIT_PHASE_TYPE.SWING) 0.toByte() else 1.toByte())
            // toByte keeps only the low 8 bits, so 300 is written as 44 and reads back as 44.
            buff.put(stimOnPcnt.toByte())
            buff.put(if (phaseOff == GAIT_PHASE_TYPE.SWING) 0.toByte() else 1.toByte())
            buff.put(stimOffPcnt.toByte())
        }
    }

    class BikePhaseSettings {
        var stimOnPcnt = 0
        var stimOffPcnt = 0
    }

    class ChannelConfig {
        /**
         * The array type allows nulls, but init fills all three slots with false, so a fresh
         * ChannelConfig has no null entries.
         */
        var enabled = arrayOfNulls<Boolean>(3)
        var crossChannelEnabled: Boolean = false

        init {
            enabled[0] = false
            enabled[1] = false
            enabled[2] = false
        }
    }

    class ChannelDividers {
        /**
         * As with ChannelConfig, init sets all three slots to 0 so no entry starts as null.
         */
        var dividers = arrayOfNulls<Int>(3)

        init {
            dividers[0] = 0
            dividers[1] = 0
            dividers[2] = 0
        }
    }

    enum class WAVEFORM_TYPE {
        SYMMETRIC,
        ASYMMETRIC
    }

    enum class FOOT_SENSOR_MODE {
        NORMAL,
        CONTRALATERAL
    }

    val softwareVersions: EPGValue<SoftwareVersions>
    val batteryLevel: EPGValue<Int>
    val faultStatus: EPGValue<Int>
    val currentStimLevel: EPGValue<Int>
    val stimLevelDefaults: EPGValue<StimLevelDefaults>
    val gaitAmplitudes: EPGValue<ChannelAmplitudes>
    val bikeAmplitudes: EPGValue<ChannelAmplitudes>
    val testStimType: EPGValue<TestStimType>
    val channelConfig: EPGValue<ChannelConfig>
    val waveformType: EPGValue<WAVEFORM_TYPE>
    val pulseRate: EPGValue<Int>
    val pulseWidth: EPGValue<Int>
    val interphase: EPGValue<Int>
    val angle: EPGValue<Int>
    val defaultToAlgorithm: EPGValue<Boolean>
    val footSensorMode: EPGValue<FOOT_SENSOR_MODE>
    val electrodeType: EPGValue<Int>
    val maxStimOn: EPGValue<Int>
    val channelDividers: EPGValue<ChannelDividers>
    val rampSettings: EPGValue<RampSettings>
    val thighPosition: EPGValue<THIGH_POSITION>
    val muscleSelection: EPGValue<MUSCLE_SELECTION>
    val gaitPhase1Settings: EPGValue<GaitPhaseSettings>
    val gaitPhase2Settings: EPGValue<GaitPhaseSettings>
    val bikePhaseSettings: EPGValue<BikePhaseSettings>
    val bikeSpecificIntensityEnabled: EPGValue<Boolean>
    val gaitAudioEnabled: EPGValue<Boolean>
    val gaitTactileEnabled: EPGValue<Boolean>
    val trainingAudioEnabled: EPGValue<Boolean>
    val trainingTactileEnabled: EPGValue<Boolean>

    /**
     * The setter stores the code and then, for the eight leg codes, sets both legPosition and leg.
     * For example, 5 gives LOWER and RIGHT, and 9 gives LOWER and LEFT. Codes 0, 1, 8 and any
     * unlisted value have no branch, so leg and legPosition keep their previous values.
     */
    var nodePosition: Byte = NODE_POSITION_INVALID
        set(value) {
            field = value

            if(nodePosition == NODE_POSITION_ADULT_UPPER_LEFT_LEG) {
                legPosition = LEG_POSITION.UPPER
                leg = LEG.LEFT
            } else if(nodePosition == NODE_POSITION_ADULT_LOWER_LEFT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.LEFT
            } else if(nodePosition == NODE_POSITION_ADULT_UPPER_RIGHT_LEG) {
                legPosition = LEG_POSITION.UPPER
                leg = LEG.RIGHT
            } else if(nodePosition == NODE_POSITION_ADULT_LOWER_RIGHT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.RIGHT
            } else if(nodePosition == NODE_POSITION_SMALL_LOWER_LEFT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.LEFT
            } else if(nodePosition == NODE_POSITION_SMALL_LOWER_RIGHT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.RIGHT
            } else if(nodePosition == NODE_POSITION_L100_LOWER_LEFT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.LEFT
            } else if(nodePosition == NODE_POSITION_L100_LOWER_RIGHT_LEG) {
                legPosition = LEG_POSITION.LOWER
                leg = LEG.RIGHT
            }
        }

    var isCentral = false
    var leg: LEG = LEG.UNASSIGNED

    /**
     * This initializer runs before the init block below, because property initializers and init
     * blocks execute in the order they appear. The constructor argument therefore replaces
     * UNASSIGNED.
     */
    var legPosition: LEG_POSITION =
            LEG_POSITION.UNASSIGNED

    /**
     * isUpper and isLower are both false while legPosition is UNASSIGNED.
     */
    val isUpper: Boolean
        get() = legPosition == LEG_POSITION.UPPER

    val isLower: Boolean
        get() = legPosition == LEG_POSITION.LOWER

    companion object {
        /**
         * Seeds currentStimLevel in the init block.
         */
        const val UserStimLevelDefault = 5

        const val NODE_POSITION_INVALID: Byte = 0
        const val NODE_POSITION_NOT_APPLICABLE: Byte = 1
        const val NODE_POSITION_ADULT_UPPER_LEFT_LEG: Byte = 2
        const val NODE_POSITION_ADULT_LOWER_LEFT_LEG: Byte = 3
        const val NODE_POSITION_ADULT_UPPER_RIGHT_LEG: Byte = 4
        const val NODE_POSITION_ADULT_LOWER_RIGHT_LEG: Byte = 5
        const val NODE_POSITION_SMALL_LOWER_LEFT_LEG: Byte = 6
        const val NODE_POSITION_SMALL_LOWER_RIGHT_LEG: Byte = 7
        const val NODE_POSITION_DFU_MODE:Byte = 8
        const val NODE_POSITION_L100_LOWER_LEFT_LEG: Byte = 9
        const val NODE_POSITION_L100_LOWER_RIGHT_LEG: Byte = 10
    }

    /**
     * Creates every EPGValue declared above, each with its default and a reference to this object.
     * leg, isCentral and nodePosition are not touched here, so leg stays UNASSIGNED until
     * nodePosition is set.
     */
    init {
        // Software Versions
        softwareVersions = EPGValue(
                SoftwareVersions(), this)

        // Battery Level
        batteryLevel = EPGValue(0, this)

        // Fault Status
        faultStatus = EPGValue(0, this)

        // Current Stim Level
        currentStimLevel = EPGValue(UserStimLevelDefault, this)

        // Default Stim Levels
        stimLevelDefaults = EPGValue(
                StimLevelDefaults(), this)

        // Gait Amplitudes
        gaitAmplitudes = EPGValue(
                ChannelAmplitudes(), this)

        // Bike Amplitudes
        bikeAmplitudes = EPGValue(
                ChannelAmplitudes(), this)

        // Test Stim Type
        testStimType = EPGValue(
                TestStimType.Gait, this)

        // Channel Config
        channelConfig = EPGValue(
                ChannelConfig(), this)

        // Waveform Type
        waveformType = EPGValue(
                WAVEFORM_TYPE.SYMMETRIC, this)

        // Pulse Rate
        pulseRate = EPGValue(40, this)

        // Pulse Width
        pulseWidth = EPGValue(200, this)

        // Interphase
        interphase = EPGValue(50, this)

        // Angle
        angle = EPGValue(0, this)

        // Algo Default
        defaultToAlgorithm = EPGValue(false, this)

        // Foot Sensor Mode
        footSensorMode = EPGValue(
                FOOT_SENSOR_MODE.NORMAL, this)

        // Electrode Type
        electrodeType = EPGValue(0, this)

        // Max Stim On Time
        maxStimOn = EPGValue(0, this)

        // Channel Dividers
        channelDividers = EPGValue(
                ChannelDividers(), this)

        // Ramp Settings
        rampSettings = EPGValue(
                RampSettings(), this)

        // Thigh Position
        thighPosition = EPGValue(
                THIGH_POSITION.NA, this)

        // Muscle Selection
        muscleSelection = EPGValue(
                MUSCLE_SELECTION.NA, this)

        // Phase 1 and phase 2 each get their own GaitPhaseSettings instance, so changing one never
        // alters the other.
        gaitPhase1Settings = EPGValue(
                GaitPhaseSettings(), this)

        gaitPhase2Settings = EPGValue(
                GaitPhaseSettings(), this)

        bikePhaseSettings = EPGValue(
                BikePhaseSettings(), this)

        bikeSpecificIntensityEnabled = EPGValue(false, this)

        gaitAudioEnabled = EPGValue(false, this)
        gaitTactileEnabled = EPGValue(false, this)
        trainingAudioEnabled = EPGValue(false, this)
        trainingTactileEnabled = EPGValue(false, this)

        // This runs last in construction; a later nodePosition assignment with a leg code
        // overwrites it.
        this.legPosition = legPosition

    }
}
