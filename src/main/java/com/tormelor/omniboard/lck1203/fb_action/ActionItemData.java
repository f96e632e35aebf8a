/*
 * Plain holder for one tap area parsed by FbActionCtrl; -9999 marks a shape or code that was not
 * set.
 */
package com.tormelor.omniboard.lck1203.fb_action;

public class ActionItemData {
    public double startX = 0;
    public double startY = 0;
    public double endX = 0;
    public double endY = 0;
    public int shape = -9999;
    public int actionCode = -9999;
    public String actionName = "";
    public String[] valueStrs = {"", "", "", ""};
    public boolean useDefaultImg = false;
}
