/*
 * Turns a selected position index into timed command sends to devices labelled "left" and "right"
 * for three features, training mode, gait mode and volume, each with an on and an off method.
 * Every send goes through the shared SDKUtil singleton's sendNotificationToDevices, which gets
 * SDKUtil's current notification object, a two-byte payload and a side label. Positions 0 to 3
 * send one payload to one side at once. Position 4 reads two status flags from SDKUtil and four
 * position flags from SetupUtil, then sends a sequence spaced one second apart through chained
 * Handler callbacks. Separately, the class holds an intensity and a volume value for callers
 * through plain accessors.
 */
package telverio.com.telverio.utill;

import android.os.Handler;

import telverio.com.telverio.constants.uuiddata.ControlDeviceCommands;

/**
 * Eagerly built singleton, so every caller shares the same intensity and volumeData values. The
 * six dispatch methods keep no state of their own between calls. Each call chooses its sends only
 * from its argument and from the SDKUtil and SetupUtil flags read at that moment.
 */
public class ManageDeviceUtil {
    /**
     * Created during class initialization, so getInstance never returns null and needs no lazy
     * check or locking.
     */
    private static ManageDeviceUtil ourInstance = new ManageDeviceUtil();
    /**
     * Starts at 0 and changes only through setIntensity. No range is enforced, so any int a caller
     * stores, negatives included, comes back unchanged.
     */
    private int intensity = 0;
    /**
     * Starts at 0 and changes only through setVolumeData, with no range check, like intensity.
     */
    private int volumeData = 0;

    /**
     * Returns the same instance built in the static initializer on every call.
     */
    public static ManageDeviceUtil getInstance() {
        return ourInstance;
    }

    /**
     * Maps a position to training-mode on commands. Positions 0 and 1 send the LOWER pair to right
     * and left, 2 and 3 send the UPPER pair to right and left, and 4 runs a sequence over
     * whichever sides and positions are flagged. For position 4 the method returns right after the
     * first send, and the later sends run on the calling thread's Looper. The no-argument Handler
     * constructor requires that Looper to exist.
     */
    public void getTrainingModeOn(int position) {

        // The switch has no default, so a position outside 0 to 4, such as -1 or 5, matches
        // nothing and returns without a send or an error.
        switch (position) {

            case 0:

                // The array pairs the MODE1 and MODE2 constants into one two-byte payload. The
                // notification argument is fetched from SDKUtil on each call, not kept in this
                // class.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");

                break;
            case 1:

                // Same LOWER pair as position 0; only the side label differs, so positions 0 and 1
                // mirror each other.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                break;
            case 2:
                // Positions 2 and 3 switch to the UPPER constants and repeat the right-then-left
                // pattern of 0 and 1.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "right");
                break;
            case 3:
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "left");
                break;
            // Position 4 is the combined case. Which sends happen depends on two SDKUtil status
            // flags and four SetupUtil position flags, tested in a fixed priority order.
            case 4:
                // Both status flags must be true before any SetupUtil flag is read. If only one is
                // true, one of the later else-if branches handles that side alone and never looks
                // at the position flags.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // The four-flag test comes first because every later test is a subset of it
                    // and would also match. Example: with all four flags true this branch runs,
                    // and the three-flag branches are skipped even though their conditions hold.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // The first send goes out synchronously, before the method returns: the
                        // LOWER pair to the right side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");
                        // Each step schedules the next only when it runs, so every gap is measured
                        // from the previous send. Trace: right LOWER at 0 s, left LOWER at about 1
                        // s, right UPPER at about 2 s, left UPPER at about 3 s after the call.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This expression is evaluated when the runnable runs, so
                                // getNotification returns whatever SDKUtil holds about a second
                                // after the first send, which may be a different object.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                                // A new Handler is made for each step and none is stored in a
                                // field, so nothing in this class can remove the steps once they
                                // are queued.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Third send, about two seconds after the call: the UPPER
                                        // pair to the right side.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Last step of the four-send chain; it queues
                                                // nothing further.
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Reached when upper left is false but lower right, upper right and lower
                        // left are true. The three sends are right LOWER at 0 s, left LOWER at
                        // about 1 s and right UPPER at about 2 s.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Left LOWER send, one second after the right one, before the
                                // chain moves to the upper half.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The chain ends on the right UPPER pair. No left UPPER
                                        // send follows, since the failed four-flag test together
                                        // with this branch's match means upper left was false.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Here upper right must be false, or the four-flag test would have
                        // matched, so the chain ends with the UPPER pair on the left side instead
                        // of the right.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same second step as the other branches: the LOWER pair to the
                                // left side about a second after the first send.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Final send at about 2 s: UPPER to the left. The total is
                                        // three sends, like the branch above but on the other
                                        // upper side.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Only both lower flags true with both upper flags false reach this
                        // branch, because each upper flag being true would have matched one of the
                        // three-flag tests. The result is two sends: right LOWER now, left LOWER
                        // about a second later.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The two-send chain ends here. If lower right or lower left is
                                // false, none of the four tests match, and position 4 sends
                                // nothing even with both statuses true.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                            }
                        }, 1000L);

                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left status alone: the SetupUtil flags are not consulted, and the left side
                    // gets the LOWER pair now and the UPPER pair one second later.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs about one second after the LOWER send and finishes the
                            // left-only sequence.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right status alone, reached only when left status is false: the same
                    // LOWER-then-UPPER pattern on the right. If neither status is true, position 4
                    // sends nothing.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_ON}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Second and last send of the right-only sequence.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_ON}, "right");
                        }
                    }, 1000L);
                }
                // This break returns from position 4 at once, while any queued sends still run on
                // the Looper after the method has returned.
                break;
        }
    }

    /**
     * Same dispatch as getTrainingModeOn, with the OFF constants in place of ON. The on and off
     * methods queue independent chains. A call here within about three seconds of a position-4 on
     * call lets the remaining on steps and the new off steps interleave on the same Looper.
     */
    public void getTrainingModeOff(int position) {

        // Positions outside 0 to 4 again match no case and send nothing.
        switch (position) {

            case 0:

                // LOWER OFF pair to the right side, sent once and at once, with no delayed
                // follow-up.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");

                break;
            case 1:

                // Mirror of position 0 for the left side.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                break;
            case 2:
                // UPPER OFF pair to the right; positions 2 and 3 cover the upper half as in the on
                // method.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "right");
                break;
            case 3:
                // UPPER OFF to the left, the last single-side case.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "left");
                break;
            case 4:
                // Same status gating as the on method: the four-, three- and two-flag branches all
                // need both statuses true.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Example trace: lower right, upper right and lower left true, upper left
                    // false. This test fails on upper left and the next one matches, so the sends
                    // are LOWER OFF right, LOWER OFF left and UPPER OFF right.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Immediate first send of the full OFF sequence, matching the side and
                        // half order of the on sequence.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");
                        // Each 1000 ms step starts from the previous send, so this branch's four
                        // sends span about three seconds.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Third OFF send, at about 2 s, on the right upper side.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Final OFF send at about 3 s; after this the
                                                // sequence queues nothing more.
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Three-flag branch with upper right true and upper left false: three OFF
                        // sends ending on the right upper side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ends the sequence on the right UPPER OFF pair at about 2
                                        // s.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Three-flag branch with upper left true and upper right false: the third
                        // send goes to the left upper side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // UPPER OFF to the left at about 2 s closes this branch.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Lower-only branch: the two LOWER OFF sends and no upper send.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Left LOWER OFF about one second after the right one; this is the
                                // last send of the branch.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                            }
                        }, 1000L);

                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left-only: LOWER OFF now and UPPER OFF at about 1 s, whatever the SetupUtil
                    // flags say.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Completes the left-only off sequence.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right-only, reached when left status is false and right status is true; with
                    // both false nothing is sent.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_TRAINING_MODE2_OFF}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // UPPER OFF to the right about a second after the LOWER OFF send.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_TRAINING_MODE2_OFF}, "right");
                        }
                    }, 1000L);
                }
                // Ends position 4 and leaves any queued steps to run later.
                break;
        }
    }

    /**
     * Gait mode on, with the same control flow as the training methods but the GAIT MODE1 and
     * MODE2 ON pairs. Only the constant names differ. A change to the branch order or the delay in
     * one of these methods must be repeated in the others to keep every feature's sequence alike.
     */
    public void getGaitModeOn(int position) {

        // No default case, so unmatched positions send nothing.
        switch (position) {

            case 0:

                // LOWER GAIT ON to the right, sent once with no delay.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");

                break;
            case 1:

                // Left-side counterpart of position 0.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                break;
            case 2:
                // UPPER GAIT ON to the right side.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "right");
                break;
            case 3:
                // UPPER GAIT ON to the left side.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "left");
                break;
            case 4:
                // Position 4 needs both statuses true before it checks the leg position flags.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // The full four-flag case is tested first; the subsets below cover the three-
                    // and two-flag cases.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // First of up to four gait sends, immediate, to the right lower side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");
                        // Chained one-second steps: left LOWER at about 1 s, right UPPER at about
                        // 2 s, left UPPER at about 3 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Third step, right UPPER, queues the fourth only after it
                                        // has run.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Fourth and final gait on send, about three seconds
                                                // after the call.
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper left false, the other three flags true: three sends ending with
                        // UPPER to the right.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Last step of this three-send branch, at about 2 s.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper right false, the other three flags true: three sends ending with
                        // UPPER to the left.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ends this branch with the left upper send at about 2 s.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Both upper flags false: only the two LOWER sends, right then left.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Left LOWER about a second after the right one, closing the
                                // two-send branch.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                            }
                        }, 1000L);

                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left status alone: LOWER now, UPPER at about 1 s, with no SetupUtil check.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Second and last left-only gait send.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right status alone: the same two steps on the right; with neither status
                    // true nothing is sent.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_ON}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // UPPER GAIT ON to the right about one second after the LOWER send.
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_ON, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_ON}, "right");
                        }
                    }, 1000L);
                }
                // Returns at once while the queued steps keep running.
                break;
        }
    }

    /**
     * Gait mode off, the same branching and timing as getGaitModeOn but with the GAIT OFF
     * constants.
     */
    public void getGaitModeOff(int position) {

        // Out-of-range positions fall through without a send.
        switch (position) {

            case 0:

                // LOWER GAIT OFF to the right, once and immediately.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");

                break;
            case 1:

                // Left-side counterpart of position 0.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                break;
            case 2:
                // UPPER GAIT OFF to the right.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "right");
                break;
            case 3:
                // UPPER GAIT OFF to the left.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "left");
                break;
            case 4:
                // Both statuses true opens the leg position checks; otherwise a one-side branch
                // below runs or nothing is sent.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // All four flags true selects the longest sequence, four sends over about
                    // three seconds.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Immediate right LOWER OFF send.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");
                        // Start of the chain; each step waits 1000 ms after the one before it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Final left UPPER OFF send at about 3 s.
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper left false: three OFF sends ending on the right upper side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Right UPPER OFF at about 2 s ends this branch.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper right false: three OFF sends ending on the left upper side.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Left UPPER OFF at about 2 s ends this branch.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Only the lower flags true: two LOWER OFF sends.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                            }
                        }, 1000L);

                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left-only off: LOWER now, UPPER at about 1 s.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right-only off: LOWER now, UPPER at about 1 s; reached only when left status
                    // is false.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_LOWER_GAIT_MODE2_OFF}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE1_OFF, ControlDeviceCommands.BNS_BT_UPPER_GAIT_MODE2_OFF}, "right");
                        }
                    }, 1000L);
                }
                // The break ends the position-4 handling; the queued sends still run afterwards.
                break;
        }
    }

    /**
     * Volume on builds its payloads from literal bytes instead of named constants. Positions 0 and
     * 1 send 11, 48 and positions 2 and 3 send 10, 48, so 11 takes the place the LOWER pairs have
     * in the mode methods and 10 the place of the UPPER pairs. Position 4 follows the same
     * branching and one-second chain.
     */
    public void getVolumeOn(int position) {

        switch (position) {

            case 0:

                // A new array is created for every send, so no payload array is shared between
                // sends.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                break;
            case 1:
                // Same bytes as position 0, sent to the left side.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                break;
            case 2:
                // First byte 10 for positions 2 and 3, second byte still 48.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "right");
                break;
            case 3:
                // Left-side counterpart of position 2.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "left");
                break;
            case 4:

                // Position 4 keeps the order used in the single-side cases: the 11 payload goes to
                // each side before the 10 payload.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // With all four flags true: 11 to right at 0 s, 11 to left at about 1 s, 10 to
                    // right at about 2 s, 10 to left at about 3 s.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs about one second after the first send; the notification is
                                // read again at this point.
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Final step of the four-send volume chain.
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper left false, the other three true: three sends, with the last one,
                        // 10, 48, to the right.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ends this branch at about 2 s.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper right false, the other three true: three sends, with the last one,
                        // 10, 48, to the left.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ends this branch at about 2 s with the left side.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Both upper flags false: two sends of 11, 48, right then left. If lower
                        // right or lower left is false, nothing is sent.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                            }
                        }, 1000L);
                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left status alone: 11, 48 now and 10, 48 at about 1 s, with no position
                    // check.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right status alone: the same pair of sends on the right; with neither status
                    // true no volume command goes out.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{11, 48}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{10, 48}, "right");
                        }
                    }, 1000L);
                }
                // Returns while the queued volume steps are still pending.
                break;
        }
    }

    /**
     * Volume off mirrors getVolumeOn with first bytes 13 for positions 0 and 1 and 12 for
     * positions 2 and 3, the second byte again 48. In position 4 the 13 payload is always sent
     * before the 12 payload on a side, matching the LOWER-then-UPPER order of the mode methods.
     */
    public void getVolumeOff(int position) {

        switch (position) {

            case 0:

                // Sends 13, 48 to the right side once.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                break;
            case 1:
                // Sends 13, 48 to the left side once.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                break;
            case 2:
                // Sends 12, 48 to the right side once.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "right");
                break;
            case 3:
                // Sends 12, 48 to the left side once.
                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "left");
                break;
            case 4:
                // Same status gate as every position-4 case in this class.
                if (SDKUtil.getInstance().isDeviceLeftStatus() && SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Four flags true: 13 right, 13 left, 12 right, 12 left, one second apart.
                    if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Third send, at about 2 s, queues the last one before it
                                        // ends.
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "right");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "left");
                                            }
                                        }, 1000L);
                                    }
                                }, 1000L);
                            }
                        }, 1000L);
                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper left false: three sends ending with 12, 48 to the right.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "right");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isUpperLeftLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Upper right false: three sends ending with 12, 48 to the left.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "left");
                                    }
                                }, 1000L);
                            }
                        }, 1000L);

                    } else if (SetupUtil.getInstance().isLowerRightLegPosition() && SetupUtil.getInstance().isLowerLeftLegPosition()) {
                        // Lower flags only: 13, 48 to right then left, one second apart.
                        SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                            }
                        }, 1000L);

                    }
                } else if (SDKUtil.getInstance().isDeviceLeftStatus()) {
                    // Left-only: 13, 48 now, then 12, 48 at about 1 s.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "left");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "left");
                        }
                    }, 1000L);
                } else if (SDKUtil.getInstance().isDeviceRightStatus()) {
                    // Right-only: 13, 48 now, then 12, 48 at about 1 s.
                    SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{13, 48}, "right");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SDKUtil.getInstance().sendNotificationToDevices(SDKUtil.getInstance().getNotification(), new byte[]{12, 48}, "right");
                        }
                    }, 1000L);
                }
                // Ends position 4; the queued steps run on the Looper afterwards.
                break;
        }
    }

    /**
     * Returns the last value passed to setIntensity, or 0 if none was set.
     */
    public int getIntensity() {
        return intensity;
    }

    /**
     * Stores the value as given, with no clamping, so any range rule is up to the callers.
     */
    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /**
     * Returns the last value passed to setVolumeData, or 0 if none was set.
     */
    public int getVolumeData() {
        return volumeData;
    }

    /**
     * Stores the value as given, with no range check; because the instance is a singleton, every
     * caller sees the new value.
     */
    public void setVolumeData(int volumeData) {
        this.volumeData = volumeData;
    }
}
