/*
 * Feeds a list view with Sala items, one row per item, built from the layout resource given to the
 * constructor. Rows are reused when the list hands back a convertView, and each row gets the
 * item's title, short description and image.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SalaAdapter extends ArrayAdapter<Sala>{

	Context context;
	int layout;
	/**
	 * Same list passed to the superclass, so positions here match the items ArrayAdapter counts.
	 */
	ArrayList<Sala> salas;

	public SalaAdapter(Context context, int textViewResourceId,
			ArrayList<Sala> objects) {
		super(context, textViewResourceId, objects);
		salas = objects;
		this.context = context;
		layout = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = Inflater.inflate(layout, null);
		}// Cargamos la plantilla para cada item

		Sala sal = salas.get(position);

		// A null element skips filling, so the row comes back as just inflated or as last
		// recycled.
		if (sal != null) {
			TextView tv1 = (TextView) convertView.findViewById(R.id.FilaTexto11);
			TextView tv2 = (TextView) convertView.findViewById(R.id.FilaTexto21);
			TextView des = (TextView) convertView.findViewById(R.id.des1);
			ImageView iv = (ImageView) convertView.findViewById(R.id.FilaImagen1);

			// Each view is null-checked so the layout may leave out any of these ids.
			if (tv1 != null) {
				tv1.setText(sal.getTitulo());
			} // Ponemos el texto y
			if (des != null) {
				des.setText(sal.getDescripcioncorta());
			} // Ponemos el texto y
			
			if (iv != null) {
				iv.setImageDrawable(sal.getImagen());
			} // la imagen
		}

		return convertView;
	}
}
