/*
 * Defines a Binder IPC contract with one call that asks a filter, possibly in another process,
 * whether a BeaconEvent passes. Stub is the service-side base class: implementers supply
 * filterBeaconEvent, and onTransact unpacks each incoming parcel and calls it. Proxy is the client
 * side: it writes the event into a parcel, transacts, and reads the boolean back. asInterface
 * chooses between them. Both sides must agree on DESCRIPTOR, the transaction code and the parcel
 * layout: an int presence flag then the event, and a reply of an exception header then a 0 or 1
 * int.
 */
package com.galdelia;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galdelia.service.BeaconEvent;

/**
 * JBCP Beacon Filter (AIDL)<br>
 * AIDL interface through which a bound service decides whether a beacon event passes the filter.
 */
public interface JBCPBeaconEventFilterAIDL extends IInterface {
    boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException;

    public abstract class Stub extends Binder implements JBCPBeaconEventFilterAIDL {
        private static final String DESCRIPTOR = "com.galdelia.JBCPBeaconEventFilterAIDL";
        /**
         * Must match on both sides, because Proxy sends this code and onTransact dispatches on it.
         */
        static final int TRANSACTION_filterBeaconEvent = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when caller
            // and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static JBCPBeaconEventFilterAIDL asInterface(android.os.IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) binder.queryLocalInterface(DESCRIPTOR);
            // A same-process hit returns the implementation itself, so calls skip parceling
            // entirely.
            if (((iin != null) && (iin instanceof JBCPBeaconEventFilterAIDL))) {
                return ((JBCPBeaconEventFilterAIDL) iin);
            }
            return new JBCPBeaconEventFilterAIDL.Stub.Proxy(binder);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_filterBeaconEvent: {
                    // Checks the token that Proxy writes with writeInterfaceToken, rejecting
                    // parcels meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    com.galdelia.service.BeaconEvent beaconEvent;
                    // The leading int separates a null event (0) from a present one, mirroring the
                    // flag Proxy writes.
                    if (0 != data.readInt()) {
                        beaconEvent = com.galdelia.service.BeaconEvent.CREATOR.createFromParcel(data);
                    } else {
                        beaconEvent = null;
                    }
                    boolean result = this.filterBeaconEvent(beaconEvent);
                    // The exception header must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements JBCPBeaconEventFilterAIDL {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean filterBeaconEvent(com.galdelia.service.BeaconEvent beaconEvent) throws android.os.RemoteException {
                // Parcels come from a shared pool and are recycled in finally, even if transact
                // throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((beaconEvent != null)) {
                        _data.writeInt(1);
                        beaconEvent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_filterBeaconEvent, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 written by onTransact.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
