/*
 * Keeps one reading plan in static clipboard state and writes it into another library as a new
 * plan. copy records the source library and a Plan built from the given one, and paste does
 * nothing until copy has run. Each paste builds a fresh Plan from the stored one, gives it an id
 * and file name not yet used in the destination, and points unknown book collection references at
 * the destination's first collection. It then copies the plan's image files across, writes the
 * plan text file into the destination's plans folder, adds the plan to the library and marks the
 * library modified.
 */
package org.renvaren.app.builder.common.reader.plans;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.plans.PlanWriter;

public final class PlanClipboard
{
    private PlanClipboard()
    {
    }

    private static AppLibrary mSourceLibrary;
    private static Plan mPlan;

    public static void copy(AppLibrary sourceLibrary, Plan plan)
    {
        mSourceLibrary = sourceLibrary;
        mPlan = new Plan(plan);
    }

    public static boolean hasPlan()
    {
        return mSourceLibrary != null && mPlan != null;
    }

    public static boolean paste(AppLibrary destinationLibrary)
    {
        boolean bSuccess = false;

        if (hasPlan() && destinationLibrary != null)
        {
            // The id and file name are changed on this new Plan, not on mPlan, so every later
            // paste starts again from the stored values.
            Plan plan = new Plan(mPlan);

            plan.setId(getUniquePlanId(destinationLibrary, plan.getId()));
            updateMissingBookCollectionReferences(plan, destinationLibrary);
            // A blank stored file name falls back to "plan-<id>.txt" using the unique id chosen
            // just above, so the id must be set first.
            plan.setPlanFilename(getUniqueFilename(destinationLibrary, plan.getPlanFilename(),
                "plan-" + plan.getId() + ".txt"));
            copyImages(plan, destinationLibrary);

            String planFolderName = getPlansDir(destinationLibrary);
            FileUtils.makeDirectories(planFolderName);
            String planFileName = FileUtils.fileSep(planFolderName, plan.getPlanFilename());
            PlanWriter planWriter = new PlanWriter();

            FileUtils.writeToFile(planWriter.getPlanAsStringList(plan), planFileName);
            destinationLibrary.getPlans().add(plan);
            destinationLibrary.setModified(true);
            bSuccess = true;
        }

        return bSuccess;
    }

    /**
     * Suffixes start at 2. For example, if "daily" and "daily-2" are taken, the result is
     * "daily-3". A blank id is treated as "plan".
     */
    private static String getUniquePlanId(AppLibrary destinationLibrary, String baseId)
    {
        baseId = StringUtils.isNotBlank(baseId) ? baseId : "plan";
        String planId = baseId;
        int nNumber = 2;

        while (destinationLibrary.getPlans().getPlan(planId) != null)
        {
            planId = baseId + "-" + nNumber;
            nNumber++;
        }

        return planId;
    }

    /**
     * Only references whose book collection id is missing from the destination are redirected. If
     * the destination has no book collection at all, every reference is left as it is.
     */
    private static void updateMissingBookCollectionReferences(Plan plan, AppLibrary destinationLibrary)
    {
        BookCollection destinationBookCollection = destinationLibrary.getFirstBookCollection();

        if (destinationBookCollection != null)
        {
            for (PlanDay day : plan.getDays())
            {
                for (PlanItem item : day.getItems())
                {
                    if (item.hasReference())
                    {
                        Reference reference = item.getReference();

                        if (reference.hasBookCollectionId() && !destinationLibrary.hasBookCollectionWithId(
                            reference.getBookCollectionId()))
                        {
                            reference.setBookCollectionId(destinationBookCollection.getId());
                        }
                    }
                }
            }
        }
    }

    private static void copyImages(Plan plan, AppLibrary destinationLibrary)
    {
        String sourcePlansFolder = getPlansDir(mSourceLibrary);
        String destinationPlansFolder = getPlansDir(destinationLibrary);
        // Maps each source file name to its destination name, so images that share a file are
        // copied once and all get the same new name.
        Map<String, String> copiedFilenameMap = new HashMap<>();

        for (Image image : plan.getImages())
        {
            if (image.hasFilename())
            {
                String sourceFilename = image.getFilename();
                String destinationFilename = copiedFilenameMap.get(sourceFilename);

                if (destinationFilename == null)
                {
                    destinationFilename = getUniqueFilename(destinationLibrary, sourceFilename, sourceFilename);
                    String sourceImagePath = FileUtils.fileSep(sourcePlansFolder, sourceFilename);
                    String destinationImagePath = FileUtils.fileSep(destinationPlansFolder, destinationFilename);

                    // When the source file is absent, nothing is copied, but the image still gets
                    // the unique name so its name matches what a later copy would use.
                    if (FileUtils.fileExists(sourceImagePath))
                    {
                        FileUtils.makeDirectories(destinationPlansFolder);
                        FileUtils.copy(sourceImagePath, destinationImagePath);
                    }

                    copiedFilenameMap.put(sourceFilename, destinationFilename);
                }

                image.setFilename(destinationFilename);
            }
        }
    }

    /**
     * The directory part of filenameOrPath is dropped, and baseFilename is used only when it is
     * blank. Uniqueness is checked against files on disk, so an image copied earlier in the same
     * paste is seen here. For example, if "map.png" exists, the result is "map-2.png". A name with
     * no extension gets no dot, as in "notes-2".
     */
    private static String getUniqueFilename(AppLibrary destinationLibrary, String filenameOrPath, String baseFilename)
    {
        String filename = StringUtils.isNotBlank(filenameOrPath) ?
            StringUtils.filenameWithoutPath(filenameOrPath) : baseFilename;
        String filenameWithoutExt = FileUtils.filenameWithoutExt(filename);
        String filenameExt = FileUtils.getFilenameExt(filename);
        String ext = StringUtils.isNotBlank(filenameExt) ? "." + filenameExt : "";
        int nNumber = 2;
        String uniqueFilename = filename;
        String plansFolderName = getPlansDir(destinationLibrary);

        while (FileUtils.fileExists(FileUtils.fileSep(plansFolderName, uniqueFilename)))
        {
            uniqueFilename = filenameWithoutExt + "-" + nNumber + ext;
            nNumber++;
        }

        return uniqueFilename;
    }

    /**
     * Plan files and their images both live in the "plans" folder under the library's data
     * directory, for source and destination alike.
     */
    private static String getPlansDir(AppLibrary library)
    {
        return FileUtils.fileSep(library.getDataDir(), "plans");
    }
}
