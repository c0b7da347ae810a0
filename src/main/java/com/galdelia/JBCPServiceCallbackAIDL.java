package com.galdelia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.service.BeaconEvent;

/**
 * Binder contract for calls from the service back into the client. It uses the same framing as
 * JBCPServiceAIDL, with its own descriptor and codes.
 */
public interface JBCPServiceCallbackAIDL extends IInterface
{
    public static abstract class Stub extends Binder implements JBCPServiceCallbackAIDL
    {
        private static final java.lang.String DESCRIPTOR = "com.galdelia.JBCPServiceCallbackAIDL";
        static final int TRANSACTION_nonTargetBeaconDetected = 3;
        static final int TRANSACTION_onFireEvent = 1;
        /**
         * These codes must match both the literals used in Proxy and the cases in onTransact.
         */
        static final int TRANSACTION_onLogSend = 5;
        static final int TRANSACTION_serviceNotification = 4;
        static final int TRANSACTION_targetBeaconDetected = 2;

        public Stub()
        {
            attachInterface(this, "com.galdelia.JBCPServiceCallbackAIDL");
        }

        /**
         * A null binder gives null, a same-process binder gives the local Stub, and any other
         * binder is wrapped in a Proxy.
         */
        public static JBCPServiceCallbackAIDL asInterface(IBinder ibinder)
        {
            JBCPServiceCallbackAIDL jbcpservicecallbackaidl;
            if(ibinder == null)
            {
                jbcpservicecallbackaidl = null;
            } else
            {
                IInterface iinterface = ibinder.queryLocalInterface("com.galdelia.JBCPServiceCallbackAIDL");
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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            boolean flag = true;
            switch(i)
            {
            case 1:
                parcel.enforceInterface("com.galdelia.JBCPServiceCallbackAIDL");
                onFireEvent(parcel.readString());
                parcel1.writeNoException();
                break;

            case 2:
                parcel.enforceInterface("com.galdelia.JBCPServiceCallbackAIDL");
                BeaconEvent beaconevent2;
                // 0 means a null event. Any other marker means a BeaconEvent follows, matching the
                // 1/0 written in Proxy.
                if(parcel.readInt() != 0)
                    beaconevent2 = BeaconEvent.CREATOR.createFromParcel(parcel);
                else
                    beaconevent2 = null;
                targetBeaconDetected(beaconevent2);
                parcel1.writeNoException();
                break;

            case 3:
                parcel.enforceInterface("com.galdelia.JBCPServiceCallbackAIDL");
                BeaconEvent beaconevent1;
                if(parcel.readInt() != 0)
                    beaconevent1 = BeaconEvent.CREATOR.createFromParcel(parcel);
                else
                    beaconevent1 = null;
                nonTargetBeaconDetected(beaconevent1);
                parcel1.writeNoException();
                break;

            case 4:
                parcel.enforceInterface("com.galdelia.JBCPServiceCallbackAIDL");
                serviceNotification(parcel.readString());
                parcel1.writeNoException();
                break;

            case 5:
                parcel.enforceInterface("com.galdelia.JBCPServiceCallbackAIDL");
                // Java evaluates arguments left to right, so the two readInt calls fill the first
                // and second parameters in the order Proxy.onLogSend writes them. Splitting this
                // into separate statements must keep that order.
                onLogSend(parcel.readInt(), parcel.readInt(), parcel.readString());
                parcel1.writeNoException();
                break;

            // interface descriptor query
            case 1598968902:
                parcel1.writeString("com.galdelia.JBCPServiceCallbackAIDL");
                break;

            default:
                // Unhandled codes fall through to Binder, which returns false for codes it does
                // not know.
                flag = super.onTransact(i, parcel, parcel1, j);
                break;
            }
            return flag;
        }

        /**
         * Used by the service to reach the client. Every call uses flags 0, so it blocks the
         * service's thread until the client's method returns and the reply is read.
         */
        private static class Proxy
            implements JBCPServiceCallbackAIDL
        {

            private IBinder mRemote;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.galdelia.JBCPServiceCallbackAIDL";
            }

            public void nonTargetBeaconDetected(BeaconEvent beaconevent)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceCallbackAIDL");
                    // Writes the null marker before the event. The stub reads this int first to
                    // decide whether to call createFromParcel.
                    if(beaconevent != null)
                    {
                        parcel.writeInt(1);
                        beaconevent.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(3, parcel, parcel1, 0);
                    // Rethrows any exception that the client's handler reported through the reply
                    // parcel.
                    parcel1.readException();
                }
                finally
                {
                    // The parcels are recycled in finally, so they return to the pool even if
                    // transact throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onFireEvent(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceCallbackAIDL");
                    parcel.writeString(s);
                    mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onLogSend(int i, int j, String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceCallbackAIDL");
                    // Field order is int, int, string. This must stay aligned with the reads in
                    // case 5 of onTransact.
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    parcel.writeString(s);
                    mRemote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void serviceNotification(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceCallbackAIDL");
                    parcel.writeString(s);
                    mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void targetBeaconDetected(BeaconEvent beaconevent)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceCallbackAIDL");
                    if(beaconevent != null)
                    {
                        parcel.writeInt(1);
                        beaconevent.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }


            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public abstract void onFireEvent(String s)
        throws RemoteException;

    public abstract void nonTargetBeaconDetected(BeaconEvent beaconevent)
        throws RemoteException;

    public abstract void targetBeaconDetected(BeaconEvent beaconevent)
        throws RemoteException;

    public abstract void serviceNotification(String s)
        throws RemoteException;

    public abstract void onLogSend(int i, int j, String s)
        throws RemoteException;
}
