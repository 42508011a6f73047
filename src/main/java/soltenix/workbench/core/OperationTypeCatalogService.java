/*
 * Catalog helpers shared by the workbench catalogs.
 */
package soltenix.workbench.core;

import java.util.Locale;

public final class OperationTypeCatalogService {

    private OperationTypeCatalogService() {
    }

    /**
     * An id for a canonical category label: lower case, with each run of other characters turned
     * into one hyphen, so "Element checks" gives "element-checks". Null or a label with no letter
     * or digit gives "uncategorized".
     */
    public static String stableCategoryId(String categoryLabel) {
        String id = categoryLabel == null ? "" : categoryLabel.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
        return id.isEmpty() ? "uncategorized" : id;
    }
}
