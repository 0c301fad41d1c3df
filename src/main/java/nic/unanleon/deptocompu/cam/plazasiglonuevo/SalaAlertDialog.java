/*
 * Builds the detail dialog for one Sala: its title and full description, plus a button that shares
 * the title and link through a chooser and one that opens the link in a viewer. The caller still
 * has to create or show the dialog.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class SalaAlertDialog extends AlertDialog.Builder {

	private Sala sala;
	private Context contexto;
	
	protected SalaAlertDialog(Context context,Sala salas) {
		super(context);
		this.sala=salas;
		contexto=context;
		setTitle(this.sala.getTitulo());
		setMessage(this.sala.getDescripcion());

		setNegativeButton(context.getString(R.string.atras), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Compartir
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Compartir");

				String extras="";
		        // For a tipo of "proximamente" in any letter case and a title T, the shared text
		        // becomes T-PROXIMAMENTE- followed by a space, the link and the fixed suffix.
		        if (sala.getTipo().equalsIgnoreCase("Proximamente"))
		        {
		        	extras="-PROXIMAMENTE-";
		        }
				i.putExtra(android.content.Intent.EXTRA_TEXT, sala.getTitulo()+extras+" "+sala.getLink()+" - Desde @carteleraejemplo");

				contexto.startActivity(Intent.createChooser(i,"Compartir en.."));
				
			}
			
		});
		
		setNeutralButton(context.getString(R.string.web), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//web
				 Intent intent = new Intent(Intent.ACTION_VIEW, 
				 Uri.parse(sala.getLink()));
				 contexto.startActivity(intent);
			}
			
		});
		
		
	}
}
