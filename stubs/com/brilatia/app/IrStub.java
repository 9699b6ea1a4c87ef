/*
 * Stand-in for the phone's infrared emitter (a device): the system's consumer_ir service, put in
 * Robolectric's ServiceManager so that the real ConsumerIrManager carries the calls. It has an
 * emitter and records each transmission, carrier and pattern.
 */
package com.brilatia.app;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

final class IrStub implements IConsumerIrService {
    final List<Integer> carriers = new CopyOnWriteArrayList<>();
    final List<int[]> patterns = new CopyOnWriteArrayList<>();

    static IrStub install() {
        IrStub ir = new IrStub();
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, ir);
        return ir;
    }

    @Override public boolean hasIrEmitter() { return true; }

    @Override public void transmit(String packageName, int carrier, int[] pattern) {
        carriers.add(carrier);
        patterns.add(pattern.clone());
    }

    @Override public int[] getCarrierFrequencies() { return new int[]{30000, 60000}; }

    @Override public IBinder asBinder() { return null; }
}
