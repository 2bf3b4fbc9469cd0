/*
 * Parses a JSON array of products, keeps the raw text as source for DataCache.save, and groups the
 * products by languageCode. A product that fails to parse is skipped; text that is not a JSON
 * array makes parse return null. getProduct scans the list and returns the first product with the
 * given id.
 */
package app.access;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductList implements DataCache.Storable{

	public static ProductList parse(final String data) {
		final JSONArray arr;
		ProductList list;
		Product product;
		ArrayList products;
		
		try{
			arr = new JSONArray(data);
			list = new ProductList(data);

			for(int i = 0;i<arr.length();i++){
				try{
					final JSONObject obj = arr.getJSONObject(i);
					list.products.add(product = new Product(obj) );
					
					if((products = (ArrayList)list.productsByGroup.get(product.languageCode)) == null){
						list.productsByGroup.put(product.languageCode, products = new ArrayList(  ));
					}
					products.add(product);
				}catch(Throwable t){
					//continue
				}
			}
			
			return list;
		}catch(final Throwable t){
		}
		return null;
	}

	protected ProductList(final String source) {
		super();
		products = new ArrayList(1);
		
		productsByGroup = new HashMap();
		this.source = source;
	}

	protected String source;
	protected ArrayList products;
	protected HashMap productsByGroup;

	/**
	 * Left empty because DataCache.save stores source instead.
	 */
	@Override
	public void write(DataOutputStream out) {
		
	}

		public final Product getProduct(final int productId){
			for(int i = 0;i<products.size();i++){
				if(((Product)products.get(i) ).id == productId){
					return (Product)products.get(i);
				}
			}
			
			return null;
	}
}
