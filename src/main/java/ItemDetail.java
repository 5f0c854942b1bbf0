/*
 * Parses one item record from a stream already positioned at it, then spreads its comma-separated
 * label lists over arrays indexed by attribute number. The record holds, in order, a header
 * string, id/offset/kind triples, a label list, id/offset/kind/flag quadruples, a second label
 * list and type/count pairs. Each string is a byte length followed by that many 2-byte chars, and
 * each group is preceded by a one-byte count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemDetail {

	String headerName;
	byte itemIds[];
	short itemOffsets[];
	byte itemKinds[];
	String idList;
	byte slotIds[];
	short slotOffsets[];
	byte slotKinds[];
	private boolean slotFlags[];
	String slotLabelList;
	byte slotTypes[];
	byte slotCounts[];
	String labels[];

	String altLabels[];
	boolean enabledFlags[];
	private GameScreen owner=null;

	public ItemDetail(GameScreen p,DataInputStream dis){
		// owner is set before reading because the label arrays are sized from owner.attrNames.
		owner=p;
		readDetail(dis);

	}


	private void readDetail(DataInputStream dis){

		try{
			StringBuffer sb;
			char c;
			int temp;
			int temp2;

			sb=new StringBuffer();
			temp=dis.readByte();
			for(int i=0;i<temp;i++){
				c=dis.readChar();
				sb.append(c);
			}

			headerName=sb.toString();
			
			temp=dis.readByte();

			itemIds=new byte[temp];
			itemOffsets=new short[temp];
			itemKinds=new byte[temp];

			for(int i=0;i<temp;i++){
				itemIds[i]=dis.readByte();
				itemOffsets[i]=dis.readShort();
				itemKinds[i]=dis.readByte();
			}

			sb=new StringBuffer();
			temp2=dis.readByte();
			for(int i=0;i<temp2;i++){
				c=dis.readChar();
				sb.append(c);
			}

			idList=sb.toString();

			temp=dis.readByte();

			slotIds=new byte[temp];
			slotOffsets=new short[temp];
			slotKinds=new byte[temp];
			slotFlags=new boolean[temp];
			for(int i=0;i<temp;i++){
				slotIds[i]=dis.readByte();
				slotOffsets[i]=dis.readShort();
				slotKinds[i]=dis.readByte();
				slotFlags[i]=dis.readBoolean();

			}


			sb=new StringBuffer();
			temp2=dis.readByte();
			for(int i=0;i<temp2;i++){
				c=dis.readChar();
				sb.append(c);
			}

			slotLabelList=sb.toString();

			temp=dis.readByte();

			slotTypes=new byte[temp];
			slotCounts=new byte[temp];
			for(int i=0;i<temp;i++){
				slotTypes[i]=dis.readByte();
				slotCounts[i]=dis.readByte();
			}


			/*  Calc  */

			this.labels=new String[owner.attrNames.length];
			this.altLabels=new String[owner.attrNames.length];
			this.enabledFlags=new boolean[owner.attrNames.length];

			// Every attribute starts with empty labels and a false flag, so attributes absent from
			// the record keep these values.
			GameScreen.fillStrings(this.labels,"");
			GameScreen.fillStrings(this.altLabels,"");
			GameScreen.clearFlags(this.enabledFlags,false);

			String s;
			int index;
			s=this.idList;

			// Ids are matched against 0 to attrNames.length-1. Each match takes the next
			// comma-terminated token in order, and out-of-range ids take none: itemIds {2,0} with
			// "Sword,Axe," gives labels[2]="Sword" and labels[0]="Axe".
			for(int i=0;i<this.itemIds.length;i++){
				for(int j=0;j<owner.attrNames.length;j++){

					if(this.itemIds[i]==j){

						index=s.indexOf(",");
						sb=new StringBuffer();
						sb.append(s.substring(0,index));
						this.labels[j]=sb.toString();
						s=s.substring(index+1);
						break;

					}

				}

			}


			s=this.slotLabelList;

			for(int i=0;i<this.slotIds.length;i++){
				for(int j=0;j<owner.attrNames.length;j++){

					if(this.slotIds[i]==j){

						index=s.indexOf(",");
						sb=new StringBuffer();
						sb.append(s.substring(0,index));
						this.altLabels[j]=sb.toString();
						s=s.substring(index+1);
						// The record's per-slot flag reaches only attributes that have a matching
						// slot id.
						this.enabledFlags[j]=this.slotFlags[i];
						break;

					}

				}

			}

		}catch(IOException e){
			// Fields not yet read when the error occurs stay null.
			System.out.println("error at Detail readDetail "+e);
			return;

		}

	}


}
