/*
 * Fetches the latest published version string for a resource id from SpigotMC's legacy update
 * endpoint on a Bukkit async task and hands it to a callback. Only the first whitespace-delimited
 * token of the reply is passed on, nothing is passed when the reply is empty, and an I/O failure
 * is logged instead.
 */
package site.lorrira.cocovaultslite.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import site.lorrira.cocovaultslite.internal.LogManager;

public class UpdateChecker {

    private final JavaPlugin main;
    private final int resourceId;
    private final LogManager logManager;

    public UpdateChecker(JavaPlugin main, int resourceId){
        this.main = main;
        this.resourceId = resourceId;
        // Builds its own LogManager from the plugin instead of taking a shared one.
        this.logManager = new LogManager(main);
    }

    public void getVersion(final Consumer<String> consumer){
        //Run Async
        Bukkit.getScheduler().runTaskAsynchronously(this.main, ()->{
            // The consumer is invoked on this async worker thread, not on the main server thread.
            try(InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + this.resourceId).openStream();
                Scanner scanner = new Scanner(inputStream)){
                if (scanner.hasNext()){
                    consumer.accept(scanner.next());
                }
            }catch (IOException e){
                this.logManager.logError("Update Check Failed", "Could not check for updates: " + e.getMessage());
            }
        });
    }

}
