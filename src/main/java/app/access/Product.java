/*
 * Builds one product from a JSON object, keeping its id, productId, languageCode, title and a list
 * of ProductElement entries. resolve links those elements to the groups and documents of a
 * ProductCatalog and records the first element that has both as the product's place and issue.
 * getDocument and getPlace run resolve lazily against the app state's settings catalog and ignore
 * any failure.
 */
package app.access;

import com.obnomex.p4p.App;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Product{
	
	static {
		// comparator by title
		new Comparator(){

			@Override
			public int compare(final Object o1,final Object o2) {
				return Collator.getInstance().compare( ( (Product)o1 ).title, ( (Product)o2 ).title );
			}
			
		};
	}
	
	/**
	 * Missing fields default to -1 for id and to empty strings for text; elements stays null when
	 * the elements array is absent, and resolve then throws, which the lazy getters catch.
	 */
	public Product(final JSONObject obj) throws JSONException{
		final JSONArray arr1;
		final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		obj.optInt("available",0);
		obj.optInt("categoryId",-1);
		obj.optString("category");
		obj.optString("slug","");
		obj.optString("cover");
		
		try{
			format.parse( obj.optString("coverModified") );
		}catch(final Throwable t){
		}
		
		obj.optString("description");
		obj.optString("format");
		this.id = obj.optInt("id",-1);
		obj.optString("infoText");
		this.languageCode = obj.optString("languageCode");
		obj.optString("language");
		obj.optInt("languageId",-1);
		this.productId = obj.optString("productId");
		obj.optString("publisher");
		obj.optString("redAlertText");
		obj.optString("release_date");
		try{
			dateFormat.parse( obj.optString("release_date_full") );
		}catch(final Throwable t){
			new Date(0);
		}
		this.title = obj.optString("title");
		obj.optDouble("",-1);
		
		if( ( arr1 = obj.optJSONArray("elements") ) != null){
			this.elements = new ArrayList(); 
			for(int i = 0;i<arr1.length();i++){
				final ProductElement prod1;
				
				// A non-object element throws JSONException out of this constructor, and
				// ProductList.parse then skips the product.
				prod1 = new ProductElement( arr1.getJSONObject(i) );
				elements.add(prod1);
			}
		}
	}
	
	protected int id;
	protected String productId;
	protected String title;
	protected String languageCode;
	protected ProductGroup place;
	protected Issue issue;
	protected ArrayList elements;
	/**
	 * Uses dd/MM/yy, unlike the yyyy-MM-dd HH:mm:ss format used elsewhere.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
	
	/**
	 * @return the productId
	 */
	public final String getProductId() {
		return productId;
	}
	
	
	
	
	/**
	 * Resolves only while issue is null; a failed resolve leaves it null and is tried again on the
	 * next call.
	 */
	public final Issue getDocument(){
		if(issue == null){
			try{
				resolve( App.getInstance().getState().getAppSettings() );
			}catch(final Throwable t){
				
			}
		}
		return ( issue );
	}
	
	/**
	 * @return the place
	 */
	public final ProductGroup getPlace() {
		if(place == null){
			try{
				resolve( App.getInstance().getState().getAppSettings() );
			}catch(final Throwable t){
				
			}
		}
		return place;
	}

	
	/**
	 * For each element, a pdfPlaceId of 0 or more must map to a group, whose latestDocument
	 * becomes the element's document; a null latestDocument rejects the element only when
	 * latestSingleIssue is above 0. A pdfDocumentId of 0 or more then replaces the document and
	 * must exist. For example, place 3 found with no latest document and latestSingleIssue -1
	 * passes, but its null document cannot set issue.
	 */
	public final void resolve(final ProductCatalog data){
		ProductElement prod0;
		boolean b;
		// A null catalog returns before issue is cleared, keeping any earlier result.
		if(data == null) return;
		issue = null; 
		ArrayList<ProductElement> resolvedList = new ArrayList<ProductElement>();

		for(int y = 0;y<elements.size();y++){
		 prod0 = (ProductElement)elements.get(y);
		 b = true;
		 if(prod0.pdfPlaceId >= 0){
			 prod0.place = data.getGroup( prod0.pdfPlaceId );
			 if(prod0.place == null){
				 b = false;
			 }else if( (prod0.document = prod0.place.latestDocument) == null && prod0.latestSingleIssue > 0){
				 b = false;
			 }
		 }
		 if(b && prod0.pdfDocumentId >= 0){
			 prod0.document = data.getDocument( prod0.pdfDocumentId );
			 b = prod0.document != null;
		 }
			
		 if(!b){
			 continue;
		 }
			 
		 // the first element with both a document and a place determines issue and place
		 if (issue == null || place == null){
				if (prod0.document != null && prod0.place != null){
					issue = prod0.document;
					place = prod0.place;
				}
			}
		 resolvedList.add(prod0);
		}
	}

}
