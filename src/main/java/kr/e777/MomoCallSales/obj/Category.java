/*
 * Immutable category record; which constructor built it decides what categoryId means.
 */
package kr.e777.MomoCallSales.obj;

/**
 * 카테고리 정보 obj. A major category has only its own id; a sub-category also has its parent's.
 */
public class Category {
    private int categoryId;
    private int subCategoryId;
    private String title;

    /**
     * Major category: subCategoryId stays at its default of 0.
     */
    public Category(int id, String title, String regDate) {
        this.categoryId = id;
        this.title = title;
    }

    /**
     * Sub-category: for example, (2, 1, "분식", …) gives subCategoryId 2 and categoryId 1.
     */
    public Category(int id, int cate_01_id, String title, String regDate) {
        this.subCategoryId = id;
        this.categoryId = cate_01_id;
        this.title = title;
    }

    /**
     * A major category's own id, or a sub-category's parent id.
     */
    public int getCategoryId() {
        return categoryId;
    }

    public int getSubCategoryId() {
        return subCategoryId;
    }

    public String getTitle() {
        return title;
    }
}
