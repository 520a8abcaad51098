// Stand-in for Android's VPN device, part 2 of 3: protect(int) succeeds for a descriptor that is
// open in this process, as the kernel's socket marking does, and fails for any other.
package dev.evlazo.flutter.device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
    }
}
