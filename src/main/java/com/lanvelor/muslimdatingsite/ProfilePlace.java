/*
 * One selectable place; toString returns Name, which is the text spinner rows display.
 */
package com.lanvelor.muslimdatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
