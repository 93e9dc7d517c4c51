package com.ixnotec.speechanywhere;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ResultReceiver shadow, which calls onReceiveResult on the sending thread,
 * with Android's own code: a receiver made with a Handler gets its results on that Handler's
 * thread, as Session relies on.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {
}
