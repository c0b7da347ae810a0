/*
 * Defines a second Binder interface for calls in the reverse direction: whoever calls setCallback
 * on the scan service supplies an implementation, and the service then calls it to report beacon
 * detections, fired events, notifications and log results. Its Stub and Proxy follow the same
 * marshalling pattern, with the token first, arguments in a fixed order, a no-exception marker in
 * the reply and both parcels recycled. BeaconEvent values cross behind a 1/0 null marker, while
 * strings and ints are written directly. None of the calls returns a value, yet each transact uses
 * flags 0, so the caller blocks until the handler finishes.
 */
package com.galdelia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.service.BeaconEvent;

public interface JBCPServiceCallbackAIDL extends IInterface
{
    public static abstract class Stub extends Binder implements JBCPServiceCallbackAIDL
    {
        /**
         * Token written first into every request and checked by enforceInterface. A request with a
         * different token fails before its arguments are read.
         */
        private static final java.lang.String DESCRIPTOR = "com.galdelia.JBCPServiceCallbackAIDL";
        /**
         * The codes are 1 through 5, each used once, and the Proxy and the onTransact cases must
         * agree on them.
         */
        static final int TRANSACTION_nonTargetBeaconDetected = 3;
        static final int TRANSACTION_onFireEvent = 1;
        /**
         * Proxy sends and onTransact dispatches on these codes, so both sides change together.
         */
        static final int TRANSACTION_onLogSend = 5;
        static final int TRANSACTION_serviceNotification = 4;
        static final int TRANSACTION_targetBeaconDetected = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when one implementing this interface is
         * registered under DESCRIPTOR, and otherwise a Proxy. This is how the scan service's
         * onTransact turns the binder received in setCallback into a callable object.
         */
        public static JBCPServiceCallbackAIDL asInterface(IBinder ibinder)
        {
            JBCPServiceCallbackAIDL jbcpservicecallbackaidl;
            if(ibinder == null)
            {
                jbcpservicecallbackaidl = null;
            } else
            {
                IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
                if(iinterface != null && (iinterface instanceof JBCPServiceCallbackAIDL))
                    jbcpservicecallbackaidl = (JBCPServiceCallbackAIDL)iinterface;
                else
                    jbcpservicecallbackaidl = new Proxy(ibinder);
            }
            return jbcpservicecallbackaidl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case reads fields in the order its Proxy method writes them and then writes the
         * no-exception marker, which the Proxy consumes with readException. Unknown codes go to
         * Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean handled = true;
            switch(code)
            {
            case TRANSACTION_onFireEvent:
                data.enforceInterface(DESCRIPTOR);
                onFireEvent(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_targetBeaconDetected:
                data.enforceInterface(DESCRIPTOR);
                BeaconEvent targetBeaconEvent;
                // A 0 marker means no BeaconEvent follows and the handler receives null. On 1,
                // BeaconEvent.CREATOR reads the event fields.
                if(data.readInt() != 0)
                    targetBeaconEvent = BeaconEvent.CREATOR.createFromParcel(data);
                else
                    targetBeaconEvent = null;
                targetBeaconDetected(targetBeaconEvent);
                reply.writeNoException();
                break;

            case TRANSACTION_nonTargetBeaconDetected:
                data.enforceInterface(DESCRIPTOR);
                BeaconEvent nonTargetBeaconEvent;
                if(data.readInt() != 0)
                    nonTargetBeaconEvent = BeaconEvent.CREATOR.createFromParcel(data);
                else
                    nonTargetBeaconEvent = null;
                nonTargetBeaconDetected(nonTargetBeaconEvent);
                reply.writeNoException();
                break;

            case TRANSACTION_serviceNotification:
                data.enforceInterface(DESCRIPTOR);
                serviceNotification(data.readString());
                reply.writeNoException();
                break;

            case TRANSACTION_onLogSend:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first readInt becomes status and
                // the second becomes count. For a request of 2, 7 and a message, status is 2 and
                // count is 7, matching the write order in Proxy.onLogSend.
                onLogSend(data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                break;

            // interface descriptor query
            case INTERFACE_TRANSACTION:
                // Replies with only the descriptor string, with no exception marker ahead of it.
                reply.writeString(DESCRIPTOR);
                break;

            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
            }
            return handled;
        }

        private static class Proxy
            implements JBCPServiceCallbackAIDL
        {

            /**
             * The remote binder, set once by the constructor and returned by asBinder.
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
             * Writes the null marker and then the event. beaconEvent.writeToParcel must match what
             * BeaconEvent.CREATOR reads in the onTransact case.
             */
            public void nonTargetBeaconDetected(BeaconEvent beaconEvent)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(beaconEvent != null)
                    {
                        data.writeInt(1);
                        beaconEvent.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_nonTargetBeaconDetected, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFireEvent(String jsonStrEvent)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The event string is passed through without parsing, and a null string
                    // arrives as null.
                    data.writeString(jsonStrEvent);
                    mRemote.transact(Stub.TRANSACTION_onFireEvent, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onLogSend(int status, int count, String message)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Field order is int, int, string. This must stay aligned with the reads in
                    // its case in onTransact.
                    data.writeInt(status);
                    data.writeInt(count);
                    data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onLogSend, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void serviceNotification(String message)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_serviceNotification, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void targetBeaconDetected(BeaconEvent beaconEvent)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same encoding as nonTargetBeaconDetected. Only the transaction code
                    // tells the receiver which handler to call.
                    if(beaconEvent != null)
                    {
                        data.writeInt(1);
                        beaconEvent.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_targetBeaconDetected, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Reached only from asInterface, and only with a non-null binder.
             */
            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    /**
     * Receives the string from the onFireEvent case of onTransact unchanged. It may be null if the
     * sender wrote null.
     */
    public abstract void onFireEvent(String jsonStrEvent)
        throws RemoteException;

    public abstract void nonTargetBeaconDetected(BeaconEvent beaconEvent)
        throws RemoteException;

    public abstract void targetBeaconDetected(BeaconEvent beaconEvent)
        throws RemoteException;

    public abstract void serviceNotification(String message)
        throws RemoteException;

    public abstract void onLogSend(int status, int count, String message)
        throws RemoteException;
}
