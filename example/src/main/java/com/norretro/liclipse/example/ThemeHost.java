/*
 * Plays the part of the Eclipse workbench around the theme plug-ins, so they run outside it.
 * Constructing a ThemeHost builds, in order, the extension registry, the display's CSS engine and
 * theme engine, and then starts the color-theme and theme plug-ins. startAddon then injects and
 * runs the startup addon against the host's EventBroker. sendThemeChanged delivers the
 * themeChanged event to whatever has subscribed by then. createWindow builds a shell of
 * workbench-like parts whose CSS ids let the theme's style sheets match them, and printPreferences
 * dumps the instance preferences afterwards.
 */
package com.norretro.liclipse.example;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.CSSSWTConstants;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.e4.ui.css.swt.engine.CSSSWTEngineImpl;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.internal.IActionSetContributionItem;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import com.github.eclipsecolortheme.Activator;
import com.norretro.liclipse.theme.ThemePlugin;
import com.norretro.liclipse.theme.e4.ProcessThemeActivationOnStartup;

/**
 * What the Eclipse workbench does for the theme plug-in: the extension registry from every
 * plugin.xml, the CSS engine and the theme engine of the display, the plug-ins started, the startup
 * addon made by dependency injection and the themeChanged event; and a window of workbench parts.
 */
public class ThemeHost {

    /**
     * EventBroker matches topics by exact string, so a subscriber must use this same string to
     * receive the event.
     */
    public static final String THEME_CHANGED = "org/eclipse/e4/ui/css/swt/theme/ThemeManager/themeChanged";

    /**
     * Id of Eclipse's default e4 theme: restored by the constructor and set again by the tests to
     * simulate a first start.
     */
    public static final String DEFAULT_E4_THEME = "org.eclipse.e4.ui.css.theme.e4_default";

    /** A small event broker: handlers by topic, called in the caller's thread. */
    public static class EventBroker implements IEventBroker {

        /**
         * Maps each handler to one topic, so subscribing the same handler again replaces its
         * earlier topic. Insertion order is the order in which handlers are called.
         */
        private final Map<EventHandler, String> handlers = new LinkedHashMap<EventHandler, String>();

        @Override
        @SuppressWarnings("unchecked")
        public boolean send(String topic, Object data) {
            // data must be a Map of properties, as every caller here passes; anything else fails
            // this cast.
            Event event = new Event(topic, (Map<String, ?>) data);
            // Iterates over a copy, so a handler may subscribe or unsubscribe during delivery
            // without a ConcurrentModificationException. Topics match exactly, with no wildcards.
            for (Map.Entry<EventHandler, String> handler : new ArrayList<>(handlers.entrySet())) {
                if (handler.getValue().equals(topic)) {
                    handler.getKey().handleEvent(event);
                }
            }
            // Reports success even when no handler matched.
            return true;
        }

        @Override
        public boolean post(String topic, Object data) {
            // Deferred to the display thread: the send happens only when an event loop later
            // dispatches it.
            Display.getDefault().asyncExec(() -> send(topic, data));
            return true;
        }

        @Override
        public boolean subscribe(String topic, EventHandler eventHandler) {
            handlers.put(eventHandler, topic);
            return true;
        }

        @Override
        public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
            // The filter and the headless flag are ignored.
            return subscribe(topic, eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler eventHandler) {
            // True only when the handler had been subscribed.
            return handlers.remove(eventHandler) != null;
        }
    }

    /** A main toolbar item that an action set contributed. */
    static class ActionSetItem extends ActionContributionItem implements IActionSetContributionItem {
        /**
         * Adds nothing to ActionContributionItem but the IActionSetContributionItem type, so code
         * reading a tool item's data can tell that it came from an action set.
         */
        ActionSetItem(IAction action) {
            super(action);
        }
    }

    public final Display display;

    public final ThemeEngine themeEngine;

    public final EventBroker eventBroker = new EventBroker();

    /**
     * Starts the host: registry, display with its CSS and theme engines (the stored e4 theme, else
     * Eclipse's default one) and the plug-ins.
     */
    public ThemeHost() throws Exception {
        // Must come first: the theme engine made below reads its themes from the default extension
        // registry, which startRegistry installs.
        startRegistry();
        display = Display.getDefault();
        // The CSS engine and, two lines below, the theme engine are put in the display's data,
        // where e4's CSS code and the plug-ins look them up by key.
        display.setData(CSSSWTConstants.CSS_ENGINE_KEY, new CSSSWTEngineImpl(display, true));
        themeEngine = new ThemeEngine(display);
        display.setData("org.eclipse.e4.ui.css.swt.theme", themeEngine);
        themeEngine.restore(DEFAULT_E4_THEME);
        // Both plug-ins start with a null bundle context, as no OSGi framework runs here.
        new Activator().start(null);
        new ThemePlugin().start(null);
    }

    /**
     * Static and shared by every ThemeHost in the JVM. Each test class makes its own host, but the
     * registry is built only once.
     */
    private static IExtensionRegistry registry;

    /**
     * The extension registry of every plugin.xml on the class path. A contributor is named by the
     * URL of its plugin.xml, so that the theme engine finds the bundle's files relative to it.
     */
    private static synchronized void startRegistry() throws Exception {
        // A later host reuses the registry. RegistryFactory accepts a default provider only once,
        // so running the rest again would fail.
        if (registry != null) {
            return;
        }
        // The same token is the registry's master token and must be passed to every
        // addContribution call.
        Object token = new Object();
        registry = RegistryFactory.createRegistry(null, token, null);
        // Takes every plugin.xml the class loader finds, in its order. Each one becomes a
        // non-persistent contribution whose contributor id and name are its URL.
        for (URL url : Collections.list(ThemeHost.class.getClassLoader().getResources("plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                registry.addContribution(in, new RegistryContributor(url.toString(), url.toString(), null, null),
                        false, url.toString(), null, token);
            }
        }
        // From here on, RegistryFactory.getRegistry() returns this registry.
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    /** Makes the startup addon as the workbench does and runs its @Execute method. */
    public ProcessThemeActivationOnStartup startAddon() {
        // Each call makes a fresh context and a new addon. The context holds only the host's
        // broker and an empty application model.
        IEclipseContext context = EclipseContextFactory.create();
        context.set(IEventBroker.class, eventBroker);
        context.set(org.eclipse.e4.ui.model.application.MApplication.class, MApplicationFactory.INSTANCE.createApplication());
        ProcessThemeActivationOnStartup addon = ContextInjectionFactory.make(ProcessThemeActivationOnStartup.class, context);
        // Runs the addon's @Execute method with the same context, as the workbench does after
        // making an addon.
        ContextInjectionFactory.invoke(addon, Execute.class, context);
        return addon;
    }

    /** The event that e4 sends once a theme is active. */
    public void sendThemeChanged() {
        // Sent synchronously, so every handler subscribed for THEME_CHANGED has run when this
        // returns. The data holds the theme engine's active theme under "theme".
        eventBroker.send(THEME_CHANGED, Collections.singletonMap("theme", themeEngine.getActiveTheme()));
    }

    /** Every instance preference node, as "node: key=value" lines. */
    public static void printPreferences() {
        // Each instance node is stored as a qualifier.prefs file in the instance location, so the
        // file names give the node names.
        String[] files = InstanceScope.INSTANCE.getLocation().toFile().list();
        // Files and keys are sorted so that the output order is stable.
        Arrays.sort(files);
        for (String file : files) {
            // Strips only a trailing .prefs: org.eclipse.ui.workbench.prefs gives the node
            // org.eclipse.ui.workbench.
            String qualifier = file.replaceFirst("\\.prefs$", "");
            IEclipsePreferences node = InstanceScope.INSTANCE.getNode(qualifier);
            String[] keys = node.keys();
            Arrays.sort(keys);
            for (String key : keys) {
                System.out.println(qualifier + ": " + key + "=" + node.get(key, null));
            }
        }
    }

    private static Composite view(Composite parent, String cssId) {
        Composite view = new Composite(parent, SWT.BORDER);
        view.setLayout(new GridLayout());
        view.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The CSS id is what selectors such as #org-eclipse-ui-views-ProblemView match.
        WidgetElement.setID(view, cssId);
        return view;
    }

    private static ToolItem toolItem(ToolBar toolBar, String actionId, String text, boolean actionSet) {
        // Action is abstract, hence the empty subclass. The id names the action behind the button.
        IAction action = new Action(text) {
        };
        action.setId(actionId);
        // The two item kinds let code that reads the tool item's data tell action-set buttons from
        // other contributions.
        IContributionItem item = actionSet ? new ActionSetItem(action) : new SubContributionItem(new ActionContributionItem(action));
        ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setText(text);
        // The contribution item is attached as the tool item's data, where code styling the
        // toolbar can reach the action.
        toolItem.setData(item);
        return toolItem;
    }

    private static void fill(Tree tree) {
        // Makes two roots, src and tests, each holding file1.js to file3.js and expanded. The
        // selection falls on src/file2.js, the second child of the first root.
        for (String name : new String[] { "src", "tests" }) {
            TreeItem item = new TreeItem(tree, SWT.NONE);
            item.setText(name);
            for (int i = 1; i <= 3; i++) {
                new TreeItem(item, SWT.NONE).setText(name + "/file" + i + ".js");
            }
            item.setExpanded(true);
        }
        tree.setSelection(tree.getItem(0).getItem(1));
    }

    /** A window with the workbench parts that the theme's CSS knows by id. */
    public Shell createWindow() {
        Shell shell = new Shell(display);
        shell.setText("Theme example");
        // Two equal columns: the main toolbar spans both, and the four views below fill the grid
        // two per row, in the order they are made.
        shell.setLayout(new GridLayout(2, true));
        ToolBar mainToolBar = new ToolBar(shell, SWT.FLAT);
        mainToolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        WidgetElement.setID(mainToolBar, "org-eclipse-ui-main-toolbar");
        // The two main-toolbar buttons are action-set items; the outline's buttons below are not.
        toolItem(mainToolBar, "org.eclipse.debug.internal.ui.actions.RunDropDownAction", "Run", true);
        toolItem(mainToolBar, "org.eclipse.ui.externaltools.ExternalToolMenuDelegateToolbar", "External Tools", true);

        Composite outline = view(shell, "org-eclipse-ui-views-ContentOutline");
        ToolBar outlineToolBar = new ToolBar(outline, SWT.FLAT);
        for (String name : new String[] { "expand", "collapse", "sort" }) {
            toolItem(outlineToolBar, "outline.page." + name, name, false);
        }
        Tree tree = new Tree(outline, SWT.NONE);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fill(tree);

        // Placed in a view with the project explorer's id, so selectors naming a Tree or
        // FilteredTree inside that id match it.
        FilteredTree filteredTree = new FilteredTree(view(shell, "org-eclipse-ui-navigator-ProjectExplorer"), SWT.NONE);
        filteredTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fill(filteredTree.getViewer().getTree());

        Table table = new Table(view(shell, "org-eclipse-ui-views-ProblemView"), SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String problem : new String[] { "Missing semicolon.", "'y' is not defined.", "Unclosed element div." }) {
            new TableItem(table, SWT.NONE).setText(problem);
        }
        // Selects the second problem and focuses the table, so the window starts with a selected
        // row in a focused control.
        table.select(1);
        table.setFocus();

        // The Text sits in a page Composite inside the view, so the Text's grandparent is the view
        // composite.
        Composite consolePage = new Composite(view(shell, "org-eclipse-ui-console-ConsoleView"), SWT.NONE);
        consolePage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        consolePage.setLayout(new FillLayout());
        new Text(consolePage, SWT.MULTI).setText("Console output");
        // Only the size is set here; the caller opens the shell.
        shell.setSize(720, 520);
        return shell;
    }
}
