package app;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The user's saved settings; nothing saved gives no session file and no reconnect.
 */
public final class ArcStudio
{
   public static File getLastSessionFile()
   {
      String path = SETTINGS.get("lastSessionFile", null);

      return path == null ? null : new File(path);
   }

   public static boolean getAllowReconnect()
   {
      return SETTINGS.getBoolean("allowReconnect", false);
   }

   private static final Preferences SETTINGS = Preferences.userNodeForPackage(ArcStudio.class);
}
