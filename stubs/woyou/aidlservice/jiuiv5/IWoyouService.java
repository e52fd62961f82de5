// Stand-in for the woyou printer service's IWoyouService AIDL interface (a device's printer
// service): the interface and its Stub as the AIDL compiler gives them for a local binder, nothing
// more.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
  void printerInit(ICallback callback) throws RemoteException;

  void setAlignment(int alignment, ICallback callback) throws RemoteException;

  void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

  void lineWrap(int n, ICallback callback) throws RemoteException;

  void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IWoyouService {
    private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWoyouService asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IWoyouService ? (IWoyouService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
