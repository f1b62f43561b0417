/*
 * Maps each sound mode to its integer code, 1 to 4, read through getType.
 */
package ru.obbevan.geoplaner.net.entity;

public enum TrackerSoundProfile {

    VIBRATION_AND_RING(1), 
    RING(2),
    VIBRATION(3), 
    MUTE(4);
    
    private int type;
    
    private TrackerSoundProfile(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
