package com.alrato.changdu.core.model;

/**
 * One menu tile: its number, its title and the switch character from RunParamsManager.menuStatus
 * ('1' shown).
 */
public class MenuBean {
    private int id;
    private String name;
    private char status;

    public MenuBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStatus(char status) {
        this.status = status;
    }
}
