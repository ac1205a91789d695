// Stand-in host (not a Bukkit class): a plug-in's logger, printing "[LEVEL] [Name] message" to the host output.
package standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PluginLogger extends Logger {
    /** prefix null: the server's own logger, printing "[LEVEL] message". */
    public PluginLogger(String prefix, StandInServer server) {
        super(prefix == null ? "StandIn" : prefix, null);
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String head = "[" + record.getLevel().getName() + "] " + (prefix == null ? "" : "[" + prefix + "] ");
                server.print(head + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    server.printStackTrace(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
