/*
 * Stores Company usage records as serialized .usg files in a usage folder below the config
 * directory, and later sends them through Company.sendUsage. Both methods share that folder, and
 * both do nothing when the config directory is missing.
 */
package quabedex.base.filesystem;

import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import quabedex.base.misc.FileTools;

public class UsageManager
{
    private final FilenameFilter usgFilter = (dir, name) -> name.toLowerCase().endsWith(".usg");
    private final String         cfg;

    public UsageManager(String cfg)
    {
        this.cfg = cfg;
    }

    public synchronized boolean writeUsageToCfg(Company company)
    {
        if (!new File(cfg).exists())
        {
            return false;
        }
        File usage = FileAccess.getFileObject(cfg, "usage");
        if (!usage.exists() && !usage.mkdirs())
        {
            return false;
        }
        File usageFile;
        // Names come from the current time in milliseconds. The loop repeats until the clock
        // yields an unused name, so two writes within one millisecond do not overwrite each other.
        do
        {
            usageFile = FileAccess.getFileObject(usage.getAbsolutePath(), new Date().getTime() + ".usg");
        }
        while (usageFile.exists());
        return FileTools.serializeObject(company, usageFile);
    }

    public synchronized void sendUsageFromConfig(String url)
    {
        if (!new File(cfg).exists())
        {
            return;
        }
        File usage = FileAccess.getFileObject(cfg, "usage");
        if (!usage.exists())
        {
            return;
        }
        // Each file is deserialized and sent. It is deleted when sendUsage returns anything other
        // than 1, and kept for a later run when it returns 1.
        for (File usageFile : usage.listFiles(usgFilter))
        {
            Company company = (Company) FileTools.deserializeObject(usageFile);
            int result = company.sendUsage(url);
            if (result != 1)
            {
                usageFile.delete();
            }
        }
    }
}
