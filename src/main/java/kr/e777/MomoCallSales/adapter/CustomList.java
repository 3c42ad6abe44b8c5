/*
 * Adapts shop records to list rows. The string list handed to the superclass only sets the row
 * count, while each row's content comes from the product at the same position. Images load through
 * the application's shared image loader.
 */
package kr.e777.MomoCallSales.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import kr.e777.MomoCallSales.AppController;
import kr.e777.MomoCallSales.R;
import kr.e777.MomoCallSales.obj.Product;

/**
 * 업체 목록 adapter: a row shows the shop's name, address and image, and carries its id as the
 * view tag.
 */
public class CustomList extends ArrayAdapter<String> {
    private final Activity context;
    private final List<Product> products;

    public CustomList(Activity context, List<String> titleArr, List<Product> products) {
        super(context, R.layout.list_item, titleArr);
        this.context = context;
        this.products = products;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = context.getLayoutInflater().inflate(R.layout.list_item, parent, false);
        // products must be at least as long as titleArr and in the same order, or this get throws
        // IndexOutOfBoundsException for the later rows.
        Product product = products.get(position);

        ((TextView) rowView.findViewById(R.id.tv_name)).setText(product.getName());
        ((TextView) rowView.findViewById(R.id.tv_addr)).setText(product.getAddr());
        // An empty path shows no image.
        ((NetworkImageView) rowView.findViewById(R.id.img)).setImageUrl(
                product.getImgPath().isEmpty() ? null : product.getImgPath(), AppController.getInstance().getImageLoader());

        // Code that holds only the row view can read the shop id back from it.
        rowView.setTag(product.getId());
        return rowView;
    }
}
