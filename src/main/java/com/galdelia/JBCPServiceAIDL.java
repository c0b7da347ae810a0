package com.galdelia;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.aws.ActivationInfo;
import com.galdelia.service.JBCPServiceParameter;

/**
 * Binder contract for the scan service. Stub runs on the service side and Proxy on the client
 * side, and both sides must agree on each call's transaction code and on the order of fields in
 * the parcel.
 */
public interface JBCPServiceAIDL extends IInterface
{
    public static abstract class Stub extends Binder implements JBCPServiceAIDL
    {
        private static final java.lang.String DESCRIPTOR = "com.galdelia.JBCPServiceAIDL";
        /**
         * Transaction codes are part of the wire format. Proxy and onTransact use the literal
         * numbers rather than these constants, so any renumbering has to change all three places
         * together, or calls reach the wrong method.
         */
        static final int TRANSACTION_getLastLocation = 9;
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
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it when caller and service share a process.
            attachInterface(this, "com.galdelia.JBCPServiceAIDL");
        }

        /**
         * Returns null for a null binder. A binder from the same process yields the local Stub
         * itself, so calls skip marshalling. Any other binder is wrapped in a Proxy.
         */
        public static JBCPServiceAIDL asInterface(IBinder ibinder)
        {
            JBCPServiceAIDL jbcpserviceaidl;
            if(ibinder == null)
            {
                jbcpserviceaidl = null;
            } else
            {
                IInterface iinterface = ibinder.queryLocalInterface("com.galdelia.JBCPServiceAIDL");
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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            boolean flag = true;
            switch(i)
            {
            case 1:
                // enforceInterface throws if the caller wrote a different interface token, so a
                // parcel meant for another interface is rejected before any field is read.
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                // A null binder from the caller becomes a null callback here, so setCallback(null)
                // reaches the implementation unchanged.
                setCallback(JBCPServiceCallbackAIDL.Stub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                break;

            case 2:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                removeCallback();
                parcel1.writeNoException();
                break;

            case 3:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                JBCPServiceParameter jbcpserviceparameter;
                // A leading int marks whether a parcelable follows: 0 means null, anything else
                // means the object's fields come next. This has to mirror the 1/0 that Proxy
                // writes.
                if(parcel.readInt() != 0)
                    jbcpserviceparameter = JBCPServiceParameter.CREATOR.createFromParcel(parcel);
                else
                    jbcpserviceparameter = null;
                setScanParameter(jbcpserviceparameter);
                parcel1.writeNoException();
                break;

            case 4:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                int k = startScan();
                // The exception header must come before the result, because the proxy calls
                // readException first and only then reads the int.
                parcel1.writeNoException();
                parcel1.writeInt(k);
                break;

            case 5:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                stopScan();
                parcel1.writeNoException();
                break;

            case 6:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                boolean flag2 = updateEvent();
                parcel1.writeNoException();
                // Booleans travel as ints. Proxy.updateEvent treats any nonzero value as true.
                parcel1.writeInt(flag2 ? 1 : 0);
                break;

            case 7:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                ActivationInfo activationinfo;
                if(parcel.readInt() != 0)
                    activationinfo = ActivationInfo.CREATOR.createFromParcel(parcel);
                else
                    activationinfo = null;
                sendActivationInfo(activationinfo);
                parcel1.writeNoException();
                break;

            case 8:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                setAdditionalLog(parcel.readString());
                parcel1.writeNoException();
                break;

            case 9:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                Location location = getLastLocation();
                parcel1.writeNoException();
                if(location != null)
                {
                    parcel1.writeInt(1);
                    // The write flag here is 1, the return-value flag, whereas proxies write
                    // arguments with 0. The null marker is written just before it, as for
                    // arguments.
                    location.writeToParcel(parcel1, 1);
                } else
                {
                    parcel1.writeInt(0);
                }
                break;

            case 10:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                setPartitionKey(parcel.readString());
                parcel1.writeNoException();
                break;

            case 11:
                parcel.enforceInterface("com.galdelia.JBCPServiceAIDL");
                setBeaconEventFilter(com.galdelia.JBCPBeaconEventFilterAIDL.Stub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                break;

            // interface descriptor query
            case 1598968902:
                parcel1.writeString("com.galdelia.JBCPServiceAIDL");
                break;

            default:
                // Codes not listed above go to Binder, which handles the other framework codes and
                // returns false for unknown ones.
                flag = super.onTransact(i, parcel, parcel1, j);
                break;
            }
            return flag;
        }

        private static class Proxy
            implements JBCPServiceAIDL
        {

            private IBinder mRemote;

            public IBinder asBinder()
            {
                // Returns the remote binder so the proxy can be passed on to another process
                // unchanged.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.galdelia.JBCPServiceAIDL";
            }

            public Location getLastLocation()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                Location location;
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    mRemote.transact(9, parcel, parcel1, 0);
                    // readException rethrows an exception raised by the service before any result
                    // is read. A null marker of 0 yields a null Location.
                    parcel1.readException();
                    if(parcel1.readInt() != 0)
                        location = Location.CREATOR.createFromParcel(parcel1);
                    else
                        location = null;
                }
                finally
                {
                    // Both parcels go back to the pool even when transact or readException throws.
                    // Any result has to be read out before this point.
                    parcel1.recycle();
                    parcel.recycle();
                }
                return location;
            }

            public void removeCallback()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void sendActivationInfo(ActivationInfo activationinfo)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    // Same 1/0 null marker that case 7 in onTransact reads before
                    // createFromParcel.
                    if(activationinfo != null)
                    {
                        parcel.writeInt(1);
                        activationinfo.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(7, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setAdditionalLog(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    parcel.writeString(s);
                    mRemote.transact(8, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL jbcpbeaconeventfilteraidl)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    IBinder ibinder;
                    // A null filter is sent as a null binder, and the service side then receives
                    // null.
                    if(jbcpbeaconeventfilteraidl != null)
                        ibinder = jbcpbeaconeventfilteraidl.asBinder();
                    else
                        ibinder = null;
                    parcel.writeStrongBinder(ibinder);
                    mRemote.transact(11, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setCallback(JBCPServiceCallbackAIDL jbcpservicecallbackaidl)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    IBinder ibinder;
                    if(jbcpservicecallbackaidl != null)
                        ibinder = jbcpservicecallbackaidl.asBinder();
                    else
                        ibinder = null;
                    parcel.writeStrongBinder(ibinder);
                    mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setPartitionKey(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    parcel.writeString(s);
                    mRemote.transact(10, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setScanParameter(JBCPServiceParameter jbcpserviceparameter)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    if(jbcpserviceparameter != null)
                    {
                        parcel.writeInt(1);
                        jbcpserviceparameter.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public int startScan()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                int i;
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    // The int is read only after readException, which matches the order the stub
                    // writes the reply in.
                    i = parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            public void stopScan()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    mRemote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean updateEvent()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag;
                try
                {
                    parcel.writeInterfaceToken("com.galdelia.JBCPServiceAIDL");
                    mRemote.transact(6, parcel, parcel1, 0);
                    parcel1.readException();
                    // Only a zero reply gives false. Every other value gives true.
                    flag = false;
                    if(parcel1.readInt() != 0)
                        flag = true;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }


            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public abstract void removeCallback()
        throws RemoteException;

    public abstract void setCallback(JBCPServiceCallbackAIDL jbcpservicecallbackaidl)
        throws RemoteException;

    public abstract void sendActivationInfo(ActivationInfo activationinfo)
        throws RemoteException;

    public abstract void setBeaconEventFilter(JBCPBeaconEventFilterAIDL jbcpbeaconeventfilteraidl)
        throws RemoteException;

    public abstract void setScanParameter(JBCPServiceParameter jbcpserviceparameter)
        throws RemoteException;

    public abstract int startScan()
        throws RemoteException;

    public abstract void stopScan()
        throws RemoteException;

    public abstract boolean updateEvent()
        throws RemoteException;

    public abstract void setAdditionalLog(String s)
        throws RemoteException;

    public abstract Location getLastLocation()
        throws RemoteException;

    public abstract void setPartitionKey(String s)
        throws RemoteException;
}
