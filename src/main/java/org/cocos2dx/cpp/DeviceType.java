/*
 * Defines three integer codes for device kinds as interface constants.
 */
package org.cocos2dx.cpp;

public interface DeviceType {
    final int BOX = 7;
    final int PHONE = 4;
    final int TABLET = 5;
}
