/*
 * Registers the /modupdates operator commands on a dedicated server. They scan installed mods for
 * newer Modrinth and CurseForge releases, page through the results, and apply or roll back
 * updates. Each command handler runs on the server thread, checks its input against the latest
 * UpdatePlan, and claims the shared running flag through begin. It then submits one job to a
 * single daemon worker, whose finally block clears the flag, and replies reach chat through send
 * and fail on the server thread. A check must finish before list, update, dryrun or rollback can
 * act, and a bulk update needs a token issued by a prior dryrun.
 */
package dev.valnolix;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * The dist restriction means the mod is loaded only on dedicated servers, so these commands never
 * exist on a client.
 */
@Mod(value = "modupdates", dist = Dist.DEDICATED_SERVER)
public final class ValnoLix {
    /**
     * PAGE_SIZE sets how many plan items one list page shows.
     */
    private static final Logger LOGGER = LogUtils.getLogger(); private static final int PAGE_SIZE = 6;
    /**
     * The running flag and the single-threaded executor together allow at most one job at a time.
     * The worker thread is a daemon, so a queued or running job does not keep the JVM alive.
     */
    private final AtomicBoolean running = new AtomicBoolean(); private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "modupdates-worker"); t.setDaemon(true); return t; });
    /**
     * These fields are volatile because worker jobs write them while command handlers on the
     * server thread read them. currentPlan stays null until the first check succeeds, and the
     * noPlan guards depend on that. operation holds a free-text state label that status and update
     * status print.
     */
    private volatile Future<?> currentTask; private volatile Report lastReport; private volatile UpdatePlan currentPlan; private volatile String operation = "IDLE"; private volatile List<JarUpdateService.Result> updateResults = List.of(); private volatile boolean reminderOutstanding;
    /**
     * The listeners go on the game event bus, not on modBus. The config is loaded once at
     * construction. If recoverPending reports that it handled leftover work from an earlier run, a
     * restart is still needed, so the reminder is raised immediately.
     */
    public ValnoLix(IEventBus modBus) { NeoForge.EVENT_BUS.addListener(this::onCommands); NeoForge.EVENT_BUS.addListener(this::onServerStopping); Settings startup = initializeSettings(); if (JarUpdateService.recoverPending(gameDir(), startup.enableAutoModpack())) {
        // Nothing in this class ever sets the reminder back to false, so it stays on for the rest
        // of the server's lifetime.
        reminderOutstanding = true;
        LOGGER.warn(Messages.restart(startup));
    } }

    /**
     * Every subcommand hangs off this root, so the permission check here gates all of them,
     * including console use.
     */
    private void onCommands(RegisterCommandsEvent event) { LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("modupdates").requires(s -> s.hasPermission(CommandPolicy.REQUIRED_PERMISSION_LEVEL));
        root.then(Commands.literal("check").executes(ctx -> check(ctx.getSource()))); root.then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));
        // IntegerArgumentType.integer(1) rejects pages below 1 at parse time. list itself only
        // checks the upper bound.
        root.then(Commands.literal("list").executes(ctx -> list(ctx.getSource(), 1, false)).then(Commands.argument("page", IntegerArgumentType.integer(1)).executes(ctx -> list(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"), false))));
        LiteralArgumentBuilder<CommandSourceStack> update = Commands.literal("update");
        update.then(Commands.literal("list").executes(ctx -> list(ctx.getSource(), 1, true)).then(Commands.argument("page", IntegerArgumentType.integer(1)).executes(ctx -> list(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"), true))));
        update.then(Commands.literal("status").executes(ctx -> updateStatus(ctx.getSource())));
        // The confirm branch takes the token as a single word. It is matched later against the
        // token that dryrun issued.
        update.then(Commands.literal("all").then(Commands.literal("dryrun").executes(ctx -> dryRun(ctx.getSource()))).then(Commands.literal("confirm").then(Commands.argument("token", StringArgumentType.word()).executes(ctx -> bulk(ctx.getSource(), StringArgumentType.getString(ctx, "token"))))));
        // Tab completion for IDs comes from the current plan and is empty before any check. The
        // provider suggestions only help typing; parseProvider still validates whatever is typed.
        update.then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(planIds(), b)).then(Commands.argument("provider", StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("modrinth", "curseforge"), b)).executes(ctx -> updateOne(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "provider")))));
        root.then(update); root.then(Commands.literal("rollback").then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(planIds(), b)).executes(ctx -> rollback(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        root.then(Commands.literal("diagnose").then(Commands.literal("curseforge").executes(ctx -> diagnoseCurseForge(ctx.getSource()))));
        root.then(Commands.literal("configpath").executes(ctx -> configPath(ctx.getSource())));
        root.then(Commands.literal("help").executes(ctx -> help(ctx.getSource()))); event.getDispatcher().register(root); }

    /**
     * begin claims the worker before anything is sent. If another job holds the flag, the command
     * returns 0 and starts nothing.
     */
    private int check(CommandSourceStack source) { if (!begin(source, "CHECK")) return 0; Settings start = settings();
        source.sendSuccess(() -> Component.literal("[ModUpdates] " + Messages.text(start, "Scan started; files will not be changed.", "Проверка запущена; файлы не изменяются.")), false); Path gameDir = gameDir();
        // gameDir is taken on the server thread, but the settings are reloaded inside the job, so
        // config edits made after the command are still used by the scan.
        currentTask = worker.submit(() -> { try { var loaded = Settings.load(FMLPaths.CONFIGDIR.get()); Settings s = loaded.settings(); Report report = new UpdateChecker(s).check(gameDir, s);
                // The config is read a second time only to learn whether the language value fell
                // back. The warning is added to the report before it is written, so it also
                // appears in the written report.
                if (Settings.load(FMLPaths.CONFIGDIR.get()).languageFallback()) { report.warnings.add("Unsupported language value; using en_us."); LOGGER.warn("Unsupported modupdates language value; falling back to en_us"); }
                // The report is written before lastReport and currentPlan are replaced. If writing
                // throws, the catch runs and the previous plan stays in effect.
                ReportWriter.Written w = ReportWriter.write(gameDir, report, s); lastReport = report; currentPlan = UpdatePlan.from(report); operation = "CHECK_COMPLETED";
                send(source, "[ModUpdates] " + Messages.text(s, "Done: files ", "Готово: файлов ") + report.scanned.size() + Messages.text(s, ", with updates ", ", с обновлениями ") + report.filesWithUpdates() + Messages.text(s, ", unmatched/unverified ", ", неопознано/не проверено ") + report.unmatchedCount() + ". Modrinth: " + report.providerSummary(Report.Provider.MODRINTH, s.language()) + "; CurseForge: " + report.providerSummary(Report.Provider.CURSEFORGE, s.language()) + "; report=" + w.markdown().getFileName() + ".");
            } catch (Exception e) { operation = "CHECK_FAILED: " + e.getClass().getSimpleName(); LOGGER.error("ModUpdates scan failed", e); fail(source, "[ModUpdates] " + Messages.text(start, "Scan failed: ", "Ошибка проверки: ") + e.getClass().getSimpleName() + Messages.text(start, ". See server logs.", ". См. server/logs."));
            } finally { running.set(false); currentTask = null; } }); return 1; }

    /**
     * status is read-only and runs on the server thread without claiming the worker. It takes one
     * snapshot of lastReport, so both reply lines describe the same report.
     */
    private int status(CommandSourceStack source) { Settings s = settings(); Report r = lastReport; String scan = r == null ? Messages.text(s, "no completed scan", "нет завершённой проверки") : r.time + Messages.text(s, ", files=", ", файлов=") + r.scanned.size() + ", updates=" + r.filesWithUpdates() + ", unresolved=" + r.unresolvedCount();
        source.sendSuccess(() -> Component.literal("[ModUpdates] " + Messages.text(s, "Scan: ", "Проверка: ") + scan + Messages.text(s, "; operation=", "; операция=") + operation + Messages.text(s, "; active=", "; активна=") + running.get()), false); if (r != null) source.sendSuccess(() -> Component.literal("[ModUpdates] Modrinth: " + r.providerSummary(Report.Provider.MODRINTH, s.language()) + "; CurseForge: " + r.providerSummary(Report.Provider.CURSEFORGE, s.language())), false); return 1; }

    /**
     * Page count is rounded up and never below 1. For example, 13 items give (13+5)/6 = 3 pages,
     * and 0 items still give 1 page that shows only the header.
     */
    private int list(CommandSourceStack source, int page, boolean onlyActionable) { Settings s = settings(); UpdatePlan p = currentPlan; if (p == null) return noPlan(source); List<UpdatePlan.Item> items = onlyActionable ? p.actionable() : p.items(); int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page > pages) { source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(s, "Page is outside range 1..", "Страница вне диапазона 1..") + pages)); return 0; }
        source.sendSuccess(() -> Component.literal("[ModUpdates] " + (onlyActionable ? Messages.text(s, "Actionable updates", "Доступные обновления") : Messages.text(s, "Results", "Результаты")) + Messages.text(s, " page ", " страница ") + page + "/" + pages + "; scan=" + p.scanTime()), false);
        // Page 3 of 13 items covers indices 12 to 12. Each line joins the item's provider targets
        // with "; ", and an item with no providers shows the unmatched marker instead.
        int start = (page - 1) * PAGE_SIZE; for (UpdatePlan.Item item : items.subList(start, Math.min(items.size(), start + PAGE_SIZE))) { String targets = item.providers().entrySet().stream().map(e -> e.getKey().name().toLowerCase(Locale.ROOT) + "=" + e.getValue().version() + " " + e.getValue().pageUrl()).reduce((a,b) -> a + "; " + b).orElse("UNMATCHED / UNVERIFIED"); source.sendSuccess(() -> Component.literal(item.id() + " | " + item.installed().relative() + " | " + targets), false); } return 1; }

    /**
     * A dryrun does not claim the worker, but it refuses while a job runs. Otherwise its token
     * could be confirmed against a plan that a running check is about to replace.
     */
    private int dryRun(CommandSourceStack source) { Settings s = settings(); UpdatePlan p = currentPlan; if (p == null) return noPlan(source); if (running.get()) return busy(source); List<UpdatePlan.Item> selected = p.actionable();
        source.sendSuccess(() -> Component.literal("[ModUpdates] DRY RUN: " + Messages.text(s, "would replace ", "будет заменено ") + selected.size() + Messages.text(s, "; excluded ", "; исключено ") + (p.items().size() - selected.size()) + Messages.text(s, ". No files changed.", ". Файлы не изменены.")), false);
        // The same selectBulkProvider rule is applied again at confirm time, so the preview
        // matches what bulk will choose as long as the plan has not changed.
        for (UpdatePlan.Item item : selected) { Report.Provider provider = selectBulkProvider(item); Report.Download d = item.providers().get(provider); source.sendSuccess(() -> Component.literal(item.id() + " | " + item.installed().relative() + " -> " + d.fileName() + " via " + provider.name().toLowerCase(Locale.ROOT)), false); }
        // The reply states the token's time and single-use limits, but
        // UpdatePlan.consumeConfirmation is what checks the token when confirm is run.
        UpdatePlan.Confirmation confirmation = p.issueConfirmation(Instant.now()); source.sendSuccess(() -> Component.literal("[ModUpdates] " + Messages.text(s, "To apply: ", "Для применения: ") + "/modupdates update all confirm " + confirmation.token() + Messages.text(s, " (valid for 5 minutes and one use)", " (действует 5 минут и только один раз)")), false); return 1; }

    /**
     * The token is checked against the plan held at this moment. A check that replaces currentPlan
     * therefore invalidates earlier tokens unless the new plan accepts them.
     */
    private int bulk(CommandSourceStack source, String token) { UpdatePlan plan = currentPlan; if (plan == null) return noPlan(source); if (!plan.consumeConfirmation(token, Instant.now())) { Settings s = settings(); source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(s, "Invalid or expired token; run dryrun again.", "Неверный или просроченный token; снова выполните dryrun."))); return 0; }
        // The actionable items are read again from the plan here, and a provider is chosen for
        // each item at this point rather than carried over from the dryrun output.
        if (!begin(source, "UPDATE_ALL")) return 0; List<UpdatePlan.Item> items = plan.actionable(); return submitUpdate(source, items.stream().map(item -> new Selection(item, selectBulkProvider(item))).toList()); }

    /**
     * This runs four guards in order: a plan exists, the ID is in it, the provider name parses,
     * and that provider has a file for the item. Only after all four pass is the worker claimed,
     * so a rejected request never changes operation.
     */
    private int updateOne(CommandSourceStack source, String id, String providerRaw) { UpdatePlan plan = currentPlan; if (plan == null) return noPlan(source); UpdatePlan.Item item = plan.find(id).orElse(null); if (item == null) return unknownId(source); Report.Provider provider = parseProvider(providerRaw); if (provider == null || item.provider(provider).isEmpty()) { Settings s = settings(); source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(s, "No verified actionable file from that provider for this ID.", "Для этого ID нет проверенного actionable-файла выбранного провайдера."))); return 0; } if (!begin(source, "UPDATE_ONE " + item.id())) return 0; return submitUpdate(source, List.of(new Selection(item, provider))); }

    /**
     * preStart supplies the language for the start message and for the failure message in the
     * catch block, even if the job loads a changed config.
     */
    private int submitUpdate(CommandSourceStack source, List<Selection> selections) { Settings preStart = settings(); source.sendSuccess(() -> Component.literal("[ModUpdates] " + Messages.text(preStart, "Operation started; no automatic restart or hot reload will occur.", "Операция запущена; автоматического restart/hot reload не будет.")), false);
        currentTask = worker.submit(() -> { List<JarUpdateService.Result> results = new ArrayList<>(); try { Settings s = Settings.load(FMLPaths.CONFIGDIR.get()).settings(); JarUpdateService service = new JarUpdateService(gameDir(), s);
                // Selections are applied one after another. A Result with success false does not
                // stop the loop, but an exception thrown by apply skips the rest and goes to the
                // catch block.
                for (Selection selection : selections) { JarUpdateService.Result r = service.apply(selection.item(), selection.provider()); results.add(r); send(source, "[ModUpdates] " + r.id() + ": " + (r.success() ? "OK: " : "FAIL: ") + r.message()); }
                // allMatch returns true on an empty list, so an empty selection ends as
                // UPDATE_COMPLETED. Because of the |=, the restart flag is only ever raised here
                // and is never cleared.
                updateResults = List.copyOf(results); boolean changed = results.stream().anyMatch(JarUpdateService.Result::changed); reminderOutstanding |= changed; operation = results.stream().allMatch(JarUpdateService.Result::success) ? "UPDATE_COMPLETED" : "UPDATE_PARTIAL_OR_FAILED"; if (changed) reminder(source, s);
            } catch (Exception e) { operation = "UPDATE_FAILED: " + e.getClass().getSimpleName(); LOGGER.error("ModUpdates update job failed", e); fail(source, "[ModUpdates] " + Messages.text(preStart, "Operation failed: ", "Ошибка операции: ") + e.getClass().getSimpleName()); } finally { running.set(false); currentTask = null; } }); return 1; }

    private int rollback(CommandSourceStack source, String id) { UpdatePlan plan = currentPlan; if (plan == null) return noPlan(source); UpdatePlan.Item item = plan.find(id).orElse(null); if (item == null) return unknownId(source); if (!begin(source, "ROLLBACK " + item.id())) return 0;
        // A rollback replaces updateResults with its single result. It raises the restart reminder
        // only when the result reports a changed file.
        currentTask = worker.submit(() -> { try { Settings s = Settings.load(FMLPaths.CONFIGDIR.get()).settings(); JarUpdateService.Result result = new JarUpdateService(gameDir(), s).rollback(item); updateResults = List.of(result); operation = result.success() ? "ROLLBACK_COMPLETED" : "ROLLBACK_FAILED"; send(source, "[ModUpdates] " + result.id() + ": " + (result.success() ? "OK: " : "FAIL: ") + result.message()); if (result.changed()) { reminderOutstanding = true; reminder(source, s); }
            } catch (Exception e) { operation = "ROLLBACK_FAILED: " + e.getClass().getSimpleName(); fail(source, "[ModUpdates] " + Messages.text(settings(), "Rollback failed: ", "Ошибка rollback: ") + e.getClass().getSimpleName()); } finally { running.set(false); currentTask = null; } }); return 1; }

    /**
     * update status reports the results of the last update or rollback job. It also repeats the
     * restart text for as long as the reminder flag is set.
     */
    private int updateStatus(CommandSourceStack source) { Settings s = settings(); source.sendSuccess(() -> Component.literal("[ModUpdates] operation=" + operation + "; active=" + running.get() + "; restartReminder=" + reminderOutstanding), false);
        for (JarUpdateService.Result r : updateResults) source.sendSuccess(() -> Component.literal(r.id() + " | " + r.path() + " | " + (r.success() ? "OK" : "FAIL") + " | " + r.message()), false); if (reminderOutstanding) source.sendSuccess(() -> Component.literal(Messages.restart(s)), false); return 1; }

    /**
     * The diagnosis claims the worker like a scan does, so it cannot overlap a check or an update.
     * It changes no plan or report state.
     */
    private int diagnoseCurseForge(CommandSourceStack source) { if (!begin(source, "DIAGNOSE_CURSEFORGE")) return 0;
        currentTask = worker.submit(() -> { try { Settings s = Settings.load(FMLPaths.CONFIGDIR.get()).settings(); String result = UpdateChecker.diagnoseCurseForge(s); operation = "DIAGNOSE_COMPLETED"; send(source, "[ModUpdates] CurseForge diagnose: " + result); } catch (Exception e) { operation = "DIAGNOSE_FAILED"; fail(source, "[ModUpdates] CurseForge diagnose: " + e.getClass().getSimpleName()); } finally { running.set(false); currentTask = null; } }); return 1; }

    /**
     * configPath is read-only and does not claim the worker. It reports only whether a CurseForge
     * key is configured and where it came from, never the key itself. A load IOException is
     * returned as a failure with loaded=false.
     */
    private static int configPath(CommandSourceStack source) { Path configDir = FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize(); Path config = configDir.resolve(Settings.FILE_NAME); try { Settings.LoadResult loaded = Settings.load(FMLPaths.CONFIGDIR.get()); Settings s = loaded.settings(); source.sendSuccess(() -> Component.literal("[ModUpdates] Config: " + config + "; loaded=true; created=" + loaded.created() + "; CurseForgeKey=" + (s.curseforgeEnabled() ? "configured" : "not configured") + (loaded.environmentKey() ? " (environment)" : "") + "; language=" + s.language().configValue() + (loaded.languageFallback() ? " (fallback from unsupported value)" : "") + "; enableAutoModpack=" + s.enableAutoModpack()), false); return 1; }
        catch (IOException e) { source.sendFailure(Component.literal("[ModUpdates] Config: " + config + "; loaded=false; " + e.getClass().getSimpleName())); return 0; } }

    /**
     * The last help line goes through Messages.text and is localised. The other lines are fixed
     * English command syntax.
     */
    private static int help(CommandSourceStack source) { Settings s = settings(); for (String h : List.of("/modupdates check | status | list [page] | configpath | help", "/modupdates update list [page] | update <id> <modrinth|curseforge> | update status", "/modupdates update all dryrun | update all confirm <token> | rollback <id>", Messages.text(s, "/modupdates diagnose curseforge — all commands require OP level 2+; console is supported", "/modupdates diagnose curseforge — все команды требуют OP level 2+; console поддерживается"))) source.sendSuccess(() -> Component.literal(h), false); return 1; }

    /**
     * The shutdown check comes before compareAndSet, so a stopping server never leaves the flag
     * claimed. Only the caller that wins the compareAndSet sets operation, and every job clears
     * the flag in its finally block.
     */
    private boolean begin(CommandSourceStack source, String name) { Settings s = settings(); if (worker.isShutdown()) { source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(s, "The server is stopping; operation not started.", "Сервер останавливается; операция не запущена."))); return false; } if (!running.compareAndSet(false, true)) { busy(source); return false; } operation = name; return true; }
    /**
     * busy, noPlan and unknownId each send a failure and return 0, which command handlers return
     * directly as their result.
     */
    private static int busy(CommandSourceStack source) { source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(settings(), "Another operation is already running.", "Другая операция уже выполняется."))); return 0; }
    private static int noPlan(CommandSourceStack source) { source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(settings(), "No current plan; run /modupdates check.", "Нет текущего плана; выполните /modupdates check."))); return 0; }
    private static int unknownId(CommandSourceStack source) { source.sendFailure(Component.literal("[ModUpdates] " + Messages.text(settings(), "Unknown or stale ID; run /modupdates check.", "Неизвестный или устаревший ID; выполните /modupdates check."))); return 0; }
    /**
     * Selection pairs an item with the provider chosen for it, whether by the caller or by
     * selectBulkProvider.
     */
    private record Selection(UpdatePlan.Item item, Report.Provider provider) { }
    /**
     * Returns an empty array when there is no plan, so suggestions are empty rather than failing.
     */
    private String[] planIds() { UpdatePlan p = currentPlan; return p == null ? new String[0] : p.items().stream().map(UpdatePlan.Item::id).toArray(String[]::new); }
    /**
     * Matching ignores case under Locale.ROOT. Any other name gives null, which updateOne treats
     * as having no actionable file.
     */
    private static Report.Provider parseProvider(String raw) { return switch (raw.toLowerCase(Locale.ROOT)) { case "modrinth" -> Report.Provider.MODRINTH; case "curseforge" -> Report.Provider.CURSEFORGE; default -> null; }; }
    // Modrinth is preferred unless both are actionable and CurseForge has the newer release.
    private static Report.Provider selectBulkProvider(UpdatePlan.Item item) { Report.Download modrinth = item.providers().get(Report.Provider.MODRINTH); Report.Download curseforge = item.providers().get(Report.Provider.CURSEFORGE); if (modrinth == null || !modrinth.actionable()) return Report.Provider.CURSEFORGE; if (curseforge == null || !curseforge.actionable()) return Report.Provider.MODRINTH; try { return Instant.parse(curseforge.releasedAt()).isAfter(Instant.parse(modrinth.releasedAt())) ? Report.Provider.CURSEFORGE : Report.Provider.MODRINTH; } catch (DateTimeParseException ignored) { return Report.Provider.MODRINTH; } }
    /**
     * Jobs run on the worker thread, so send and fail hand each reply to the server thread through
     * execute.
     */
    private static void send(CommandSourceStack source, String text) { source.getServer().execute(() -> source.sendSuccess(() -> Component.literal(text), false)); }
    private static void fail(CommandSourceStack source, String text) { source.getServer().execute(() -> source.sendFailure(Component.literal(text))); }
    /**
     * The restart reminder is written to the server log as well as sent to the command source.
     */
    private static void reminder(CommandSourceStack source, Settings settings) { String text = Messages.restart(settings); LOGGER.warn(text); send(source, text); }
    /**
     * Paths are made absolute and normalised before JarUpdateService and ReportWriter receive
     * them.
     */
    private static Path gameDir() { return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize(); }

    /**
     * For the log, the key source is reported as environment when an environment key was used,
     * otherwise as property if CurseForge is enabled, otherwise as none.
     */
    private static Settings initializeSettings() { Path configDir = FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize(); Path config = configDir.resolve(Settings.FILE_NAME);
        // On IOException a default Settings is returned so construction can go on, and only the
        // exception's class name is logged.
        try { Settings.LoadResult loaded = Settings.load(FMLPaths.CONFIGDIR.get()); LOGGER.info("ModUpdates configuration {} and loaded successfully: {} (CurseForge key source: {})", loaded.created() ? "created" : "exists", loaded.path(), loaded.environmentKey() ? "environment" : loaded.settings().curseforgeEnabled() ? "property" : "none"); if (loaded.languageFallback()) LOGGER.warn("Unsupported modupdates language value; falling back to en_us"); return loaded.settings(); }
        catch (IOException e) { LOGGER.error("ModUpdates cannot create or load configuration at {}: {}", config, e.getClass().getSimpleName()); return new Settings("", false, false, false); } }

    /**
     * settings() reads the config file again on every call. Messages therefore follow the current
     * language, and a read error falls back to the same defaults.
     */
    private static Settings settings() { try { return Settings.load(FMLPaths.CONFIGDIR.get()).settings(); } catch (IOException ignored) { return new Settings("", false, false, false); } }

    /**
     * The running task is cancelled with interruption and the worker is shut down. After that,
     * begin refuses any new job because worker.isShutdown() is true.
     */
    private void onServerStopping(ServerStoppingEvent event) { Future<?> task = currentTask; if (task != null) task.cancel(true); worker.shutdownNow(); running.set(false); }
}
