/*
 * Reads and writes the project's JSON files with Jackson and derives what the home screen shows
 * from them. ProjectData is loaded whole and saved whole. Suite membership is always TagMatcher
 * over an item's tags, and it feeds the board cards, the uncovered list and run snapshots. Presets
 * live in two files: they are merged on read and split by inWorkspace on write, so every preset
 * change rewrites both files.
 */
package ge.devtool.app.storage

import app.regression.ItemKeys
import app.regression.ItemKind
import app.regression.ItemRef
import app.regression.OperationResult
import app.regression.Preset
import app.regression.PresetDefinition
import app.regression.PresetSnapshot
import app.regression.Suite
import app.regression.SuiteCandidate
import app.regression.SuiteCard
import app.regression.TagMatcher
import app.regression.UncoveredItem
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File

/**
 * ProjectItem.module holds an id, and candidates show the matching name.
 */
data class Module(val id: String, val name: String)

/** A scenario or chain; [platforms] are those it has an app id for. */
data class ProjectItem(
    val id: String,
    val name: String,
    val module: String? = null,
    val tags: List<String> = emptyList(),
    val platforms: Set<DevicePlatform> = emptySet(),
)

/** The project file: modules, scenarios, chains, suites and run history (milliseconds by item id). */
data class ProjectData(
    val modules: List<Module> = emptyList(),
    val scenarios: List<ProjectItem> = emptyList(),
    val chains: List<ProjectItem> = emptyList(),
    val suites: List<Suite> = emptyList(),
    val history: Map<String, Long> = emptyMap(),
)

/**
 * The project folder's data in `regression-project.json`, its in-repo presets in `run-presets.json`, and the
 * app-only presets in [appPresets] (setting `regression.appPresets`).
 */
class ProjectStore(
    val folder: File,
    private val appPresets: File = File(
        System.getProperty("regression.appPresets") ?: "${System.getProperty("user.home")}/.regression-app/presets.json",
    ),
) {
    /**
     * Unknown JSON fields are ignored, so files with extra properties still load.
     */
    private val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val projectFile = File(folder, "regression-project.json")
    private val repoPresets = File(folder, "run-presets.json")

    /**
     * A missing file yields empty data; an unreadable one throws from Jackson.
     */
    fun load(): ProjectData = if (projectFile.exists()) mapper.readValue(projectFile) else ProjectData()

    internal fun save(data: ProjectData): OperationResult = write(projectFile, data)

    fun items(data: ProjectData): List<Pair<ItemKind, ProjectItem>> =
        data.scenarios.map { ItemKind.SCENARIO to it } + data.chains.map { ItemKind.CHAIN to it }

    /**
     * Matches both kind and id, so a scenario and a chain that share an id stay apart.
     */
    fun item(data: ProjectData, ref: ItemRef): ProjectItem? =
        items(data).firstOrNull { it.first == ref.kind && it.second.id == ref.id }?.second

    /**
     * Only the list of ref's kind is rewritten.
     */
    fun withItemTags(data: ProjectData, ref: ItemRef, tags: List<String>): ProjectData {
        val retag = { list: List<ProjectItem> -> list.map { if (it.id == ref.id) it.copy(tags = tags) else it } }
        return if (ref.kind == ItemKind.SCENARIO) data.copy(scenarios = retag(data.scenarios)) else data.copy(chains = retag(data.chains))
    }

    private fun inSuite(item: ProjectItem, suite: Suite) = TagMatcher.matches(item.tags, suite.tags.toSet())

    /**
     * An item counts for every suite whose tags it shares.
     */
    fun cards(data: ProjectData): List<SuiteCard> = data.suites.map { suite ->
        SuiteCard(suite.text, items(data).count { inSuite(it.second, suite) }, suite.tags, cliCommand(suite.text))
    }

    /**
     * Items in no suite, including every untagged item, since no tags match nothing.
     */
    fun uncovered(data: ProjectData): List<UncoveredItem> = items(data)
        .filter { (_, item) -> data.suites.none { inSuite(item, it) } }
        .map { (kind, item) -> UncoveredItem(ItemRef(kind, item.id), item.name) }

    /**
     * The module name is null when the item's module id has no match.
     */
    fun candidates(data: ProjectData): List<SuiteCandidate> = items(data).map { (kind, item) ->
        SuiteCandidate(ItemRef(kind, item.id), item.name, data.modules.firstOrNull { it.id == item.module }?.name, item.tags)
    }

    /** The items of [suite] (every item when null) on [devices], as the run dialog and preset editor read them. */
    fun snapshot(data: ProjectData, suite: Suite?, devices: List<ConnectedDevice>): PresetSnapshot {
        // A null suite keeps every item, which the preset editor relies on.
        val items = items(data).filter { suite == null || inSuite(it.second, suite) }
        // Mappings and entries list every module, scenario and chain; only items is filtered to
        // the suite.
        val definition = PresetDefinition(
            mappings = data.modules.map { PresetDefinition.Mapping(it.id, it.name) },
            items = items.map { (kind, item) -> PresetDefinition.Item(kind, item.id) },
            scenarios = data.scenarios.map { PresetDefinition.Entry(it.id, it.name, it.module) },
            chains = data.chains.map { PresetDefinition.Entry(it.id, it.name, it.module) },
        )
        // Each kept item's platforms, keyed by ItemKeys.keyOf.
        val platforms = items.associate { (kind, item) -> ItemKeys.keyOf(kind, item.id) to item.platforms }
        return PresetSnapshot.fromDefinition(definition, devices, platforms, data.history)
    }

    /** In-repo presets first, then the app-only ones. */
    fun presets(): List<Preset> =
        readPresets(repoPresets).map { it.copy(inWorkspace = true) } + readPresets(appPresets).map { it.copy(inWorkspace = false) }

    /** Saves [preset] in place of [existingName]; returns the error to show, or null. */
    fun savePreset(preset: Preset, existingName: String?): String? {
        val all = presets()
        // There is a clash only with a preset other than the one being replaced, so saving "A"
        // over "A" passes.
        if (all.any { it.name == preset.name && it.name != existingName }) return "Another preset is named \"${preset.name}\"."
        // Replaces the entry named [existingName] and any entry named like [preset]: renaming A to
        // B over [A, C] gives [B, C].
        val replaced = all.map { if (it.name == existingName || it.name == preset.name) preset else it }
        // A brand-new preset is appended; the result is the first write error, or null.
        return writePresets(if (preset in replaced) replaced else all + preset)
    }

    /**
     * The name is removed from whichever file holds it.
     */
    fun deletePreset(name: String): String? = writePresets(presets().filterNot { it.name == name })

    /** Renames unless [proposed] is blank or another preset's name. */
    fun renamePreset(name: String, proposed: String): Boolean {
        val all = presets()
        // False when the name is blank, already taken, or the write fails.
        return proposed.isNotBlank() && all.none { it.name == proposed && it.name != name } &&
            writePresets(all.map { if (it.name == name) it.copy(name = proposed) else it }) == null
    }

    private fun readPresets(file: File): List<Preset> = if (file.exists()) mapper.readValue(file) else emptyList()

    /**
     * Writes the in-repo file, then the app-only file, each with its own presets. The first
     * failure stops the writes and its message is returned, so a repo failure leaves the app file
     * untouched.
     */
    private fun writePresets(all: List<Preset>): String? =
        listOf(repoPresets to true, appPresets to false).firstNotNullOfOrNull { (file, inRepo) ->
            (write(file, all.filter { it.inWorkspace == inRepo }) as? OperationResult.Failure)?.message
        }

    private fun write(file: File, value: Any): OperationResult = try {
        // Creates any missing parent folders first.
        file.absoluteFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, value)
        OperationResult.Success(file)
    } catch (e: Exception) {
        // Every exception is logged and turned into a Failure with a short message.
        AppLogger.e("ProjectStore", "Couldn't write $file", e)
        OperationResult.Failure("Couldn't write ${file.name}: ${e.message}")
    }

    /**
     * The suite name is quoted, so names with spaces stay one argument in a shell.
     */
    companion object {
        /** The command that runs a suite with no window, from the project folder. */
        fun cliCommand(suite: String) = "regression --suite \"$suite\""
    }
}
