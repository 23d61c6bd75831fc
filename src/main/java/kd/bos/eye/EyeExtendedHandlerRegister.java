package kd.bos.eye;

import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.filemanager.CryptFileRepairHandler;

/**
 * Mounts the extended handlers; EyeServerService looks this class up by name.
 */
public class EyeExtendedHandlerRegister {

    public static void register() {
        EyeExtendedHandlerHolder[] holders = {new CryptFileRepairHandler()};
        for (EyeExtendedHandlerHolder holder : holders) {
            for (String path : holder.getPaths()) {
                EyeServerMain.createContext("/monitor" + path, holder.getHandler());
            }
        }
    }
}
