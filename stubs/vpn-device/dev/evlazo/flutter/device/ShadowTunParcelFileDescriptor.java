// Stand-in for Android's VPN device, part 3 of 3: detachFd() hands over the descriptor's number
// and leaves it open for its new owner.
package dev.evlazo.flutter.device;

import android.os.ParcelFileDescriptor;

import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor realDescriptor;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        // The new owner closes the descriptor, so this object no longer guards it.
        ReflectionHelpers.<CloseGuard>getField(realDescriptor, "mGuard").close();
        return fd;
    }
}
