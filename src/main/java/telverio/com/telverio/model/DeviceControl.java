/*
 * Holds app-wide device control settings in one shared instance: training, gait, volume, vibration
 * and stimulation flags plus an integer intensity, all starting off or zero. Callers reach it
 * through getInstance, which returns the same object every time, so a setter call made anywhere is
 * seen by every other caller. Setters store values exactly as given.
 */
package telverio.com.telverio.model;

public class DeviceControl {

    private boolean trainingMode = false;
    private boolean gaitMode = false;
    private boolean volume = false;
    private boolean vibration = false;
    private boolean stimulationMode = false;
    private int intensity = 0;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static DeviceControl ourInstance = new DeviceControl();

    public static DeviceControl getInstance() {
        return ourInstance;
    }

    public boolean isTrainingMode() {
        return trainingMode;
    }

    public void setTrainingMode(boolean trainingMode) {
        this.trainingMode = trainingMode;
    }

    public boolean isGaitMode() {
        return gaitMode;
    }

    public void setGaitMode(boolean gaitMode) {
        this.gaitMode = gaitMode;
    }

    public boolean isVolume() {
        return volume;
    }

    public void setVolume(boolean volume) {
        this.volume = volume;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public int getIntensity() {
        return intensity;
    }

    /**
     * No range check is made here, so a negative or very large intensity is stored unchanged.
     */
    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public boolean isStimulationMode() {
        return stimulationMode;
    }

    public void setStimulationMode(boolean stimulationMode) {
        this.stimulationMode = stimulationMode;
    }
}
