/*
 * Keeps a JTabbedPane's tabs in step with an ordered list of slots, each holding a page class, a
 * factory and a visibility condition. addSlot registers slots in the order their tabs should
 * appear. refreshTabs walks the slots, creating missing pages, moving existing ones into place and
 * removing hidden ones, so visible tabs end up in slot order. Pages are matched by class with
 * isInstance, so each slot's class should match only its own page.
 */
package org.renvaren.app.builder.common.components;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;

public class DynamicTabManager {
    private final JTabbedPane tabs;
    /**
     * List order is the tab order that refreshTabs enforces.
     */
    private final List<TabSlot> slots = new ArrayList<>();

    public DynamicTabManager(JTabbedPane tabs) {
        this.tabs = tabs;
    }

    public void addSlot(
            Class<?> pageClass,
            Supplier<? extends Component> creator,
            BooleanSupplier condition
    ) {
        slots.add(new TabSlot(pageClass, creator, condition));
    }

    /** Re-evaluate all conditions and update tabs to the right order. */
    public void refreshTabs() {
        // Counts visible slots so far, which is the position the current slot's tab must take.
        int targetIndex = 0;

        for (TabSlot slot : slots) {
            boolean shouldExist = slot.condition.getAsBoolean();
            // Looked up fresh for each slot because earlier inserts and removals shift tab
            // indices.
            int existingIndex = indexOfPage(slot.pageClass);

            if (shouldExist) {
                if (existingIndex == -1) {
                    // Create component and insert at targetIndex
                    Component page = slot.creator.get();
                    String title = extractTitle(page);
                    tabs.insertTab(title, null, page, null, targetIndex);
                    existingIndex = targetIndex;
                }

                // Move the tab to targetIndex if needed
                if (existingIndex != targetIndex) {
                    Component comp = tabs.getComponentAt(existingIndex);
                    String title = tabs.getTitleAt(existingIndex);
                    // With visible slots A and B and tabs [B, A], slot A finds index 1 against
                    // target 0, so it is removed and reinserted at 0, giving [A, B], and B then
                    // already sits at 1.
                    tabs.removeTabAt(existingIndex);
                    tabs.insertTab(title, null, comp, null, targetIndex);
                }

                targetIndex++;
            } else {
                // Remove if exists
                if (existingIndex != -1) {
                    // A hidden slot does not advance targetIndex, so later tabs close the gap.
                    tabs.removeTabAt(existingIndex);
                }
            }
        }

        // Revalidate and repaint so the pane lays out and shows the changed tab set.
        tabs.revalidate();
        tabs.repaint();
    }

    private int indexOfPage(Class<?> pageClass) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component c = tabs.getComponentAt(i);
            // Returns the first tab whose component is the class or a subclass of it.
            if (pageClass.isInstance(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title is read only when a page is created; moved tabs keep the title they already had.
     */
    private String extractTitle(Component c) {
        if (c instanceof BaseWizardPage) {
            return ((BaseWizardPage) c).getPageTitle();
        }
        return c.getName() != null ? c.getName() : "Tab";
    }

    /**
     * Holds one slot's class, factory and condition unchanged after addSlot.
     */
    private static class TabSlot {
        final Class<?> pageClass;
        final Supplier<? extends Component> creator;
        final BooleanSupplier condition;

        TabSlot(
                Class<?> pageClass,
                Supplier<? extends Component> creator,
                BooleanSupplier condition
        ) {
            this.pageClass = pageClass;
            this.creator = creator;
            this.condition = condition;
        }
    }
}
