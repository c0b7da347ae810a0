/*
 * Defines a Binder interface for a scan service, with a Stub base class for the side that
 * implements it and a Proxy for the side that calls it. A caller gets an instance from
 * asInterface. Each Proxy method writes the interface token and its arguments into a pooled
 * Parcel, calls transact with a fixed code, rethrows any exception the remote side recorded, reads
 * any result and recycles both parcels. Stub.onTransact checks the token, reads the same fields in
 * the same order, calls the abstract method and writes the no-exception marker followed by any
 * result. Parcelable values travel behind an int marker of 1 or 0 for null, and the callback and
 * filter objects travel as binders.
 */
package com.galdelia;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.aws.ActivationInfo;
import com.galdelia.service.JBCPServiceParameter;

public interface JBCPServiceAIDL extends IInterface
{
    /**
     * A service subclasses Stub and implements the abstract methods. The constructor registers
     * this object under DESCRIPTOR, which lets asInterface return it directly when caller and
     * implementation share a process.
     */
    public static abstract class Stub extends Binder implements JBCPServiceAIDL
    {
        /**
         * Interface token written first into every request and checked by enforceInterface on
         * receipt. A request carrying a different token fails before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.galdelia.JBCPServiceAIDL";
        /**
         * Transaction codes are part of the wire format. Proxy sends and onTransact dispatches on
         * these constants, so both sides of a call change together.
         */
        static final int TRANSACTION_getLastLocation = 9;
        /**
         * The codes are 1 through 11 with none repeated. Each lies in the range Binder reserves
         * for user calls, so none collides with INTERFACE_TRANSACTION or other system codes
         * handled in the default branch.
         */
        static final int TRANSACTION_removeCallback = 2;
        static final int TRANSACTION_sendActivationInfo = 7;
        static final int TRANSACTION_setAdditionalLog = 8;
        static final int TRANSACTION_setBeaconEventFilter = 11;
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_setPartitionKey = 10;
        static final int TRANSACTION_setScanParameter = 3;
        static final int TRANSACTION_startScan = 4;
        static final int TRANSACTION_stopScan = 5;
        static final int TRANSACTION_updateEvent = 6;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local Stub when queryLocalInterface finds
         * one that implements this interface, and otherwise a new Proxy that sends every call
         * through transact. Callers use the same methods in all three cases.
         */
        public static JBCPServiceAIDL asInterface(IBinder ibinder)
        {
            JBCPServiceAIDL jbcpserviceaidl;
            if(ibinder == null)
            {
                jbcpserviceaidl = null;
            } else
            {
                IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
                // The instanceof test means a local object registered under this descriptor that
                // does not implement the interface gets wrapped in a Proxy instead of causing a
                // bad cast.
                if(iinterface != null && (iinterface instanceof JBCPServiceAIDL))
                    jbcpserviceaidl = (JBCPServiceAIDL)iinterface;
                else
                    jbcpserviceaidl = new Proxy(ibinder);
            }
            return jbcpserviceaidl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs once for each incoming call. Each case must read its arguments in exactly the order
         * the matching Proxy method wrote them, because a skipped marker or an extra read shifts
         * every later field. Returns true for handled codes and leaves unknown codes to Binder's
         * default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean handled = true;
            switch(code)
            {
            case TRANSACTION_setCallback:
                // The token is the first item in the parcel, so it has to be consumed here before
                // any argument can be read.
                data.enforceInterface(DESCRIPTOR);
                // A null binder from the caller turns into a null callback through asInterface, so
                // the implementation receives null exactly when the client passed null.
                setCallback(JBCPServiceCallbackAIDL.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;

            case TRANSACTION_removeCallback:
                data.enforceInterface(DESCRIPTOR);
                removeCallback();
                reply.writeNoException();
                break;

            case TRANSACTION_setScanParameter:
                data.enforceInterface(DESCRIPTOR);
                JBCPServiceParameter parameter;
                // Reads the marker written by Proxy.setScanParameter. On 0, no object follows and
                // the implementation receives null.
                if(data.readInt() != 0)
                    parameter = JBCPServiceParameter.CREATOR.createFromParcel(data);
                else
                    parameter = null;
                setScanParameter(parameter);
                reply.writeNoException();
                break;

            case TRANSACTION_startScan:
                data.enforceInterface(DESCRIPTOR);
                int result = startScan();
                // The no-exception marker comes before the result because Proxy.startScan calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(result);
                break;

            case TRANSACTION_stopScan:
                data.enforceInterface(DESCRIPTOR);
                stopScan();
                reply.writeNoException();
                break;

            case TRANSACTION_updateEvent:
                data.enforceInterface(DESCRIPTOR);
                boolean updated = updateEvent();
                reply.writeNoException();
                // A boolean crosses as an int, for example true becomes 1. Proxy.updateEvent
                // treats any nonzero value as true.
                reply.writeInt(updated ? 1 : 0);
                break;

            case TRANSACTION_sendActivationInfo:
                data.enforceInterface(DESCRIPTOR);
                ActivationInfo activationInfo;
                if(data.readInt() != 0)
                    activationInfo = ActivationInfo.CREATOR.createFromParcel(data);
                else
                    activationInfo = null;
                sendActivationInfo(activationInfo);
                reply.writeNoException();
                break;

            case TRANSACTION_setAdditionalLog:
                data.enforceInterface(DESCRIPTOR);
                setAdditionalLog(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_getLastLocation:
                data.enforceInterface(DESCRIPTOR);
                Location location = getLastLocation();
                reply.writeNoException();
                // Uses the same null marker convention in the reply direction: either 1 followed
                // by the Location, or 0 alone. Proxy.getLastLocation reads the marker first and
                // only then calls Location.CREATOR.
                if(location != null)
                {
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the Location
                    // as a return value and not an argument.
                    location.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                break;

            case TRANSACTION_setPartitionKey:
                data.enforceInterface(DESCRIPTOR);
                setPartitionKey(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_setBeaconEventFilter:
                data.enforceInterface(DESCRIPTOR);
                setBeaconEventFilter(JBCPBeaconEventFilterAIDL.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                break;

            // interface descriptor query
            case INTERFACE_TRANSACTION:
                // The reply holds only the descriptor string, with no exception marker ahead of
                // it.
                reply.writeString(DESCRIPTOR);
                break;

            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
            }
            return handled;
        }

        private static class Proxy
            implements JBCPServiceAIDL
        {

            /**
             * The remote binder, set once in the constructor and the only state a Proxy holds.
             * asBinder returns it, so passing a Proxy elsewhere hands over the underlying binder.
             */
            private IBinder mRemote;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Flags 0 make the call synchronous, so transact blocks until the service replies.
             * readException rethrows anything the service's Stub recorded before the marker and
             * Location are read, and a null Location comes back as null.
             */
            public Location getLastLocation()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Location location;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastLocation, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        location = Location.CREATOR.createFromParcel(reply);
                    else
                        location = null;
                }
                finally
                {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws. The Location was already built from reply by then.
                    reply.recycle();
                    data.recycle();
                }
                return location;
            }

            /**
             * Sends only the token. The call returns once the service's removeCallback has
             * finished or thrown.
             */
            public void removeCallback()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_removeCallback, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendActivationInfo(ActivationInfo activationInfo)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1/0 null marker that onTransact reads for sendActivationInfo before
                    // createFromParcel.
                    if(activationInfo != null)
                    {
                        data.writeInt(1);
                        // Flag 0 marks this as an argument. ActivationInfo.writeToParcel must
                        // write exactly what ActivationInfo.CREATOR reads, because nothing in the
                        // parcel marks where the object ends.
                        activationInfo.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendActivationInfo, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setAdditionalLog(String additionalLog)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and readString on the service side returns null
                    // for it, so a null log string arrives as null.
                    data.writeString(additionalLog);
                    mRemote.transact(Stub.TRANSACTION_setAdditionalLog, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The filter is sent as a binder, not by value. The service can therefore call into
             * the caller's filter object, and a null filter arrives as null.
             */
            public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL beaconEventFilter)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IBinder ibinder;
                    if(beaconEventFilter != null)
                        ibinder = beaconEventFilter.asBinder();
                    else
                        ibinder = null;
                    data.writeStrongBinder(ibinder);
                    mRemote.transact(Stub.TRANSACTION_setBeaconEventFilter, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The callback object stays with the caller, and the service receives a binder through
             * which its calls reach that object. onTransact turns a null binder back into null.
             */
            public void setCallback(JBCPServiceCallbackAIDL callback)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IBinder ibinder;
                    if(callback != null)
                        ibinder = callback.asBinder();
                    else
                        ibinder = null;
                    data.writeStrongBinder(ibinder);
                    mRemote.transact(Stub.TRANSACTION_setCallback, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setPartitionKey(String partitionKey)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like setAdditionalLog, a null key is written by writeString and read back as
                    // null on the service side.
                    data.writeString(partitionKey);
                    mRemote.transact(Stub.TRANSACTION_setPartitionKey, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the marker that the setScanParameter case in onTransact reads.
             * parameter.writeToParcel must produce exactly the fields JBCPServiceParameter.CREATOR
             * consumes.
             */
            public void setScanParameter(JBCPServiceParameter parameter)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(parameter != null)
                    {
                        data.writeInt(1);
                        parameter.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setScanParameter, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int startScan()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startScan, data, reply, 0);
                    reply.readException();
                    // Returns the int the service's startScan produced. The Stub side writes it
                    // after the no-exception marker.
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void stopScan()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopScan, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean updateEvent()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateEvent, data, reply, 0);
                    reply.readException();
                    // Decodes the reply int, for example 1 gives true and 0 gives false. result
                    // starts at false so that only a nonzero value sets it.
                    result = false;
                    if(reply.readInt() != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


            /**
             * Proxy is private to Stub, and asInterface creates it only for a non-null binder, so
             * mRemote is never null.
             */
            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public abstract void removeCallback()
        throws RemoteException;

    public abstract void setCallback(JBCPServiceCallbackAIDL callback)
        throws RemoteException;

    public abstract void sendActivationInfo(ActivationInfo activationInfo)
        throws RemoteException;

    public abstract void setBeaconEventFilter(JBCPBeaconEventFilterAIDL beaconEventFilter)
        throws RemoteException;

    public abstract void setScanParameter(JBCPServiceParameter parameter)
        throws RemoteException;

    /**
     * The result is copied unchanged into the reply and returned by Proxy.startScan.
     */
    public abstract int startScan()
        throws RemoteException;

    public abstract void stopScan()
        throws RemoteException;

    public abstract boolean updateEvent()
        throws RemoteException;

    public abstract void setAdditionalLog(String additionalLog)
        throws RemoteException;

    /**
     * May return null. The marshalling sends null as a 0 marker, and Proxy.getLastLocation returns
     * null for it.
     */
    public abstract Location getLastLocation()
        throws RemoteException;

    public abstract void setPartitionKey(String partitionKey)
        throws RemoteException;
}
