/*
 * Binder interface through which a caller can start or stop PushService. Stub checks the interface
 * descriptor and then dispatches each incoming transaction code to startPush or stopPush. Service2
 * supplies the implementation.
 */
package com.ralnozo.zcgbim.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushService extends IInterface {
    void stopPush() throws RemoteException;
    void startPush() throws RemoteException;

    public abstract class Stub extends Binder implements IPushService {
        public Stub() {
            this.attachInterface(this, "com.ralnozo.zcgbim.push.Service_2");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                // Answers the descriptor query that Binder uses to identify the interface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.ralnozo.zcgbim.push.Service_2");
                    return true;
                }
                // Code 2 stops and code 1 starts; any other code falls through to the default
                // Binder handling. Because attachInterface registers this object, a caller in the
                // same process gets it straight back from queryLocalInterface.
                case 2:
                {
                    data.enforceInterface("com.ralnozo.zcgbim.push.Service_2");
                    this.stopPush();
                    reply.writeNoException();
                    return true;
                }
                case 1:
                {
                    data.enforceInterface("com.ralnozo.zcgbim.push.Service_2");
                    this.startPush();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
