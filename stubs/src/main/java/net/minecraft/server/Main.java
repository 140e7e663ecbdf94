package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the NeoForge dedicated server: loads the mod in a server folder, registers its commands and runs
 * console lines as the console (permission level 4) on the server thread until {@code stop} or the end of input.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    private static final String MOD_CLASS = "dev.valnolix.ValnoLix";

    private Main() {
    }

    public static CommandDispatcher<CommandSourceStack> load(Path gameDir) throws ReflectiveOperationException {
        FMLPaths.setGameDir(gameDir);
        Class<?> modClass = Class.forName(MOD_CLASS);
        LOGGER.info("Loading mod {} in {}", modClass.getAnnotation(Mod.class).value(), FMLPaths.GAMEDIR.get());
        IEventBus modBus = BusBuilder.builder().build();
        // The mod must have a constructor taking only its event bus, where NeoForge can also pass
        // the mod container and Dist.
        modClass.getConstructor(IEventBus.class).newInstance(modBus);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posted once, before any server exists, where NeoForge posts this event at server start
        // and again on each reload.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        CommandDispatcher<CommandSourceStack> dispatcher = load(Path.of(args.length > 0 ? args[0] : "."));
        MinecraftServer server = new MinecraftServer();
        CommandSourceStack console = new CommandSourceStack(server, 4, System.out::println);
        AtomicBoolean stopping = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // A stop line ends input without reaching the dispatcher, where the real server
                // runs stop as a registered command.
                for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
                    String command = line.startsWith("/") ? line.substring(1) : line;
                    server.execute(() -> run(dispatcher, console, command));
                }
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            server.execute(() -> stopping.set(true));
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done; type a command, or stop");
        while (!stopping.get()) server.runTask(1000);
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    private static void run(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack console, String line) {
        if (line.endsWith("\t")) {
            System.out.println("Suggestions: " + String.join(", ", dispatcher.getCompletionSuggestions(line.substring(0, line.length() - 1), console)));
            return;
        }
        try {
            dispatcher.execute(line, console);
        } catch (CommandSyntaxException e) {
            console.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
