/*
 * Holds a named group of sounds; id can be set but has no getter here, so only the name and the
 * sound list are read back.
 */
package com.altevan.whitenoisednt.model;

import java.util.List;

public class SoundCategory {

    private int id;
    private String name;
    private List<Sound> sounds;
    public String getName(){
        return name;
    }

    public void setId(int id){this.id = id;}
    public void setName(String name){this.name = name;}
    public void setSounds(List<Sound> sounds){ this.sounds = sounds; }

    public List<Sound> getSounds() { return sounds; }
}
