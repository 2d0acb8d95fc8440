package org.ow2.opensuit.xml.base.html;

/**
 * A named frame holding views.
 */
public interface IFrame {

    /**
     * Name that identifies the frame.
     */
    public String getName();
}
