package com.ixnotec.speechanywhere.internal;

 /**
* This enumeration holds return values for the callback used to notify about the audio quality.
*/
public enum AudioQuality 
{
    /**
     * Declaration order fixes ordinal() values, and reordering changes any mapping built on them.
     */
    Off,        //Audio quality analysis is switched off or not started
    BelowVA,    //Audio volume is below voice activity threshold
    OK,         //Everything OK
    tooSoft,    //Audio is too soft
    tooLoud,    //Audio is too loud
    tooNoisy,   //Ambient noise level is too high
}
