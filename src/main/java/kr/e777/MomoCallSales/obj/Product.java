/*
 * Immutable shop record built from one row of data and read through getters, for example by
 * CustomList.
 */
package kr.e777.MomoCallSales.obj;

/**
 * 업체 정보 obj, as the shop list shows it.
 */
public class Product {
    private int id;
    private String name;
    private int category;
    private int subCategory;
    private String addr;
    private String imgPath;

    /**
     * cate_01 and cate_02 are stored as category and subCategory. An empty imgPath is shown by
     * CustomList as no image.
     */
    public Product(int id, String name, int cate_01, int cate_02, String addr, String imgPath) {
        this.id = id;
        this.name = name;
        this.category = cate_01;
        this.subCategory = cate_02;
        this.addr = addr;
        this.imgPath = imgPath;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    public int getSubCategory() {
        return subCategory;
    }

    public String getAddr() {
        return addr;
    }

    public String getImgPath() {
        return imgPath;
    }
}
