// Stand-in for the woyou printer service's ICallback AIDL interface (a device's printer service):
// the interface and its Stub as the AIDL compiler gives them for a local binder, nothing more.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  void onRaiseException(int code, String msg) throws RemoteException;

  abstract class Stub extends Binder implements ICallback {
    private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ICallback asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof ICallback ? (ICallback) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
