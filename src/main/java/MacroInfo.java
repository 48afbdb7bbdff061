/*
 * Stores, for a cell of CityMap's plot grids, a bit mask of neighbour links, a kind byte and an
 * index, and turns the mask into a sprite frame when drawn. write passes the mask to emitCode,
 * which resets the Sprite to a frame number; write then draws it at a screen position. For a few
 * masks emitCode also reads the plot at y-1, y+1, x-1 or x+1 from CityMap's live or backup grid
 * before choosing the frame. Instances come from and return to a static stack pool, and the mask
 * and index round-trip through a SerialStream.
 */
import java.io.EOFException;

public class MacroInfo
{
    /**
     * Bit mask. linksUp, linksRight, linksDown and linksLeft test bits 2, 8, 32 and 128, while
     * emitCode uses the whole value, including bits 1, 4, 16 and 64, to choose a frame.
     */
    private int flags;

    /**
     * emitCode accepts a neighbour for its look-ups only when that neighbour's kind is 1.
     */
    private byte kind;

    /**
     * Set to -1 by init; it is saved and restored with the flags, but write does not read it.
     */
    private int index;

    /**
     * Sprite that emitCode re-frames and write draws; init replaces it each time.
     */
    private Sprite stream;

    /**
     * Three by three table that gives each cell around the centre its own power of two, with 0 at
     * the centre. The edge-middle values 8, 32, 2 and 128 are the bits the links methods test, and
     * the corners hold 16, 4, 64 and 1.
     */
    public static final short[][] MASKS = { { 16, 8, 4 }, { 32, 0, 2 }, { 64, 128, 1 } };

    private static MacroInfo[] pool = null;
    private static int poolSize = 0;

    public byte getKind()
    {
        return kind;
    }

    public void setKind( byte kind )
    {
        this.kind = kind;
    }

    private MacroInfo( Sprite stream )
    {
        init( stream );
    }

    /**
     * Clears flags and sets index to -1 but leaves kind alone, so a recycled object keeps its
     * previous kind until setKind is called.
     */
    public void init( Sprite stream )
    {
        this.flags = 0;
        this.index = -1;
        this.stream = stream;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * ORs in the given bits without touching the others, and removeFlags clears bits the same way.
     * For example, addFlags(2) then addFlags(8) gives 10, and repeating either call changes
     * nothing.
     */
    public void addFlags( int flags )
    {
        this.flags |= flags;
    }

    public void removeFlags( int flags )
    {
        this.flags &= ~flags;
    }

    /**
     * index and level are the grid coordinates that emitCode uses for neighbour look-ups, separate
     * from the screen position x and y; draw selects the backup grid over the live one. The frame
     * is set before drawAt, so the draw uses it.
     */
    public void write( int x, int y, int index, int level, boolean draw )
    {
        emitCode( this.flags, this.stream, index, level, draw );
        stream.drawAt( x, y );
    }

    /**
     * Each of the four link tests looks at one bit only, so the other bits never change their
     * answers.
     */
    public boolean linksUp()
    {
        return ( flags & 2 ) > 0;
    }

    public boolean linksRight()
    {
        return ( flags & 8 ) > 0;
    }

    public boolean linksDown()
    {
        return ( flags & 0x20 ) > 0;
    }

    public boolean linksLeft()
    {
        return ( flags & 128 ) > 0;
    }

    // Picks the sprite frame from the neighbour bit mask, consulting adjacent plots for some shapes
    private static void emitCode( int code, Sprite spr, int x, int y, boolean flag )
    {
        // Takes its code as the flags mask and x, y as the first and second grid indexes. Each
        // case calls resetTo with a frame number, and a code that matches no case, such as any
        // value above 255, leaves the frame unchanged. ir and ex1 hold the neighbours read by the
        // look-up cases.
        MacroInfo ir = null;
        MacroInfo ex1 = null;

        switch ( code )
        {
        // Codes with none of bits 2, 8, 32 and 128 set all land here, whatever mix of 1, 4, 16 and
        // 64 they carry. For example, 21 = 16 + 4 + 1 gives frame 16.
        case 0:
        case 1:
        case 4:
        case 5:
        case 16:
        case 17:
        case 20:
        case 21:
        case 64:
        case 65:
        case 68:
        case 69:
        case 80:
        case 81:
        case 84:
        case 85:
            spr.resetTo( 16 );
            break;
        // Bit 2 is the only link bit set here; for example, 18 = 16 + 2 gives frame 15.
        case 2:
        case 3:
        case 6:
        case 7:
        case 18:
        case 19:
        case 22:
        case 23:
        case 66:
        case 67:
        case 70:
        case 71:
        case 82:
        case 83:
        case 86:
        case 87:
            spr.resetTo( 15 );
            break;
        case 8:
        case 9:
        case 12:
        case 13:
        case 24:
        case 25:
        case 28:
        case 29:
        case 72:
        case 73:
        case 76:
        case 77:
        case 88:
        case 89:
        case 92:
        case 93:
            spr.resetTo( 13 );
            break;
        // Bits 2 and 8 plus any of 1, 16 and 64 give frame 23; adding bit 4, as in 14, moves to
        // frame 3 instead.
        case 10:
        case 11:
        case 26:
        case 27:
        case 74:
        case 75:
        case 90:
        case 91:
            spr.resetTo( 23 );
            break;
        case 14:
        case 15:
        case 30:
        case 31:
        case 78:
        case 79:
        case 94:
        case 95:
            spr.resetTo( 3 );
            break;
        case 32:
        case 33:
        case 36:
        case 37:
        case 48:
        case 49:
        case 52:
        case 53:
        case 96:
        case 97:
        case 100:
        case 101:
        case 112:
        case 113:
        case 116:
        case 117:
            spr.resetTo( 14 );
            break;
        // Bits 2 and 32 alone give frame 10 directly. Adding bit 1 or 4 reaches the case below,
        // and adding 16 or 64 reaches case 50, and both of those may switch to frame 48 because of
        // a neighbour.
        case 34:
            spr.resetTo( 10 );
            break;
        case 35:
        case 38:
            // Reads the plot at y - 1 from the backup grid when flag is set, else from the live
            // grid, so y must be at least 1 here. Frame 48 needs that plot to exist, have kind 1
            // and carry one of six exact flag values, otherwise the frame is 10. For example,
            // neighbour flags 42 give 48 and 43 give 10.
            ex1 = flag ? CityMap.getPlotBackup()[x][y - 1] : CityMap.getPlots()[x][y - 1];
            if ( ex1 != null && ex1.getKind() == 1 )
            {
                int nctrl = ex1.getFlags();
                if ( nctrl == 42 || nctrl == 162 || nctrl == 167 || nctrl == 47 || nctrl == 46
                        || nctrl == 163 )
                    spr.resetTo( 48 );
                else
                    spr.resetTo( 10 );
            } else
                spr.resetTo( 10 );
            break;
        case 39:
        // Frame 48 is chosen without any look-up when bits 2 and 32 come with both 1 and 4, or
        // with both 16 and 64; for example, 114 = 34 + 16 + 64.
        case 55:
        case 103:
        case 114:
        case 115:
        case 118:
        case 119:
            spr.resetTo( 48 );
            break;
        case 40:
        case 41:
        case 44:
        case 45:
        case 104:
        case 105:
        case 108:
        case 109:
            spr.resetTo( 21 );
            break;
        case 42:
        case 43:
        case 106:
        case 107:
            spr.resetTo( 18 );
            break;
        case 46:
        case 47:
        case 110:
        case 111:
            spr.resetTo( 34 );
            break;
        case 50:
        case 98:
            // Same test at y + 1, which must lie inside the grid, using its own set of six values.
            ex1 = flag ? CityMap.getPlotBackup()[x][y + 1] : CityMap.getPlots()[x][y + 1];
            if ( ex1 != null && ex1.getKind() == 1 )
            {
                int nctrl = ex1.getFlags();
                if ( nctrl == 42 || nctrl == 162 || nctrl == 242 || nctrl == 122 || nctrl == 58
                        || nctrl == 226 )
                    spr.resetTo( 48 );
                else
                    spr.resetTo( 10 );
            } else
                spr.resetTo( 10 );
            break;
        case 51:
        case 54:
        case 99:
        case 102:
            // Reads both the y + 1 and y - 1 neighbours, each with its own value set, and a match
            // on any existing kind-1 neighbour gives 48. If one neighbour is missing or of another
            // kind, only the other neighbour's set counts; if both fail, the frame is 10.
            ir = flag ? CityMap.getPlotBackup()[x][y + 1] : CityMap.getPlots()[x][y + 1];
            ex1 = flag ? CityMap.getPlotBackup()[x][y - 1] : CityMap.getPlots()[x][y - 1];
            if ( ex1 != null && ir != null && ir.getKind() == 1 && ex1.getKind() == 1 )
            {
                int nctrl = ir.getFlags();
                int hctrl = ex1.getFlags();
                if ( nctrl == 42 || nctrl == 162 || nctrl == 242 || nctrl == 122 || nctrl == 58
                        || hctrl == 42 || hctrl == 162 || hctrl == 167 || hctrl == 47 || hctrl == 46
                        || hctrl == 163 )
                    spr.resetTo( 48 );
                else
                    spr.resetTo( 10 );
            } else if ( ir != null && ir.getKind() == 1 )
            {
                int nctrl = ir.getFlags();
                if ( nctrl == 42 || nctrl == 162 || nctrl == 242 || nctrl == 122 || nctrl == 58 )
                    spr.resetTo( 48 );
                else
                    spr.resetTo( 10 );
            } else if ( ex1 != null && ex1.getKind() == 1 )
            {
                int hctrl = ex1.getFlags();
                if ( hctrl == 42 || hctrl == 162 || hctrl == 167 || hctrl == 47 || hctrl == 46
                        || hctrl == 163 )
                    spr.resetTo( 48 );
                else
                    spr.resetTo( 10 );
            } else
                spr.resetTo( 10 );
            break;
        case 56:
        case 57:
        case 60:
        case 61:
        case 120:
        case 121:
        case 124:
        case 125:
            spr.resetTo( 5 );
            break;
        case 58:
        case 59:
        case 122:
        case 123:
            spr.resetTo( 35 );
            break;
        case 62:
        case 63:
        case 126:
        case 127:
            spr.resetTo( 1 );
            break;
        case 128:
        case 129:
        case 132:
        case 133:
        case 144:
        case 145:
        case 148:
        case 149:
        case 192:
        case 193:
        case 196:
        case 197:
        case 208:
        case 209:
        case 212:
        case 213:
            spr.resetTo( 12 );
            break;
        case 130:
        case 134:
        case 146:
        case 150:
        case 194:
        case 198:
        case 210:
        case 214:
            spr.resetTo( 24 );
            break;
        case 131:
        case 135:
        case 147:
        case 151:
        case 195:
        case 199:
        case 211:
        case 215:
            spr.resetTo( 4 );
            break;
        case 136:
            // 136 = 8 + 128 with no other bit gives frame 11; the cases below can switch it to 47
            // from a neighbour on the first index.
            spr.resetTo( 11 );
            break;
        case 137:
        case 200:
            // Same look-up along the first index at x - 1, so x must be at least 1, with frame 47
            // on a match and 11 otherwise; for example, neighbour flags 203 give 47.
            ex1 = flag ? CityMap.getPlotBackup()[x - 1][y] : CityMap.getPlots()[x - 1][y];
            if ( ex1 != null && ex1.getKind() == 1 )
            {
                int nctrl = ex1.getFlags();
                if ( nctrl == 168 || nctrl == 138 || nctrl == 232 || nctrl == 233 || nctrl == 139
                        || nctrl == 203 )
                    spr.resetTo( 47 );
                else
                    spr.resetTo( 11 );
            } else
                spr.resetTo( 11 );
            break;
        case 138:
        case 154:
        case 202:
        case 218:
            spr.resetTo( 19 );
            break;
        case 139:
        case 155:
        case 203:
        case 219:
            spr.resetTo( 37 );
            break;
        case 140:
        case 152:
            // Neighbour at x + 1 with its own six values; for example, 158 gives 47, and a
            // neighbour not of kind 1 gives 11.
            ex1 = flag ? CityMap.getPlotBackup()[x + 1][y] : CityMap.getPlots()[x + 1][y];
            if ( ex1 != null && ex1.getKind() == 1 )
            {
                int nctrl = ex1.getFlags();
                if ( nctrl == 168 || nctrl == 138 || nctrl == 158 || nctrl == 184 || nctrl == 142
                        || nctrl == 188 )
                    spr.resetTo( 47 );
                else
                    spr.resetTo( 11 );
            } else
                spr.resetTo( 11 );
            break;
        case 141:
        case 153:
        case 204:
        case 216:
            // Checks both x + 1 and x - 1 in the same order of precedence as the paired y
            // look-ups.
            ir = flag ? CityMap.getPlotBackup()[x + 1][y] : CityMap.getPlots()[x + 1][y];
            ex1 = flag ? CityMap.getPlotBackup()[x - 1][y] : CityMap.getPlots()[x - 1][y];
            if ( ex1 != null && ir != null && ir.getKind() == 1 && ex1.getKind() == 1 )
            {
                int nctrl = ir.getFlags();
                int hctrl = ex1.getFlags();
                if ( nctrl == 168 || nctrl == 138 || nctrl == 158 || nctrl == 184 || nctrl == 142
                        || nctrl == 188 || hctrl == 168 || hctrl == 138 || hctrl == 232
                        || hctrl == 233 || hctrl == 139 || hctrl == 203 )
                    spr.resetTo( 47 );
                else
                    spr.resetTo( 11 );
            } else if ( ir != null && ir.getKind() == 1 )
            {
                int nctrl = ir.getFlags();
                if ( nctrl == 168 || nctrl == 138 || nctrl == 158 || nctrl == 184 || nctrl == 142
                        || nctrl == 188 )
                    spr.resetTo( 47 );
                else
                    spr.resetTo( 11 );
            } else if ( ex1 != null && ex1.getKind() == 1 )
            {
                int hctrl = ex1.getFlags();
                if ( hctrl == 168 || hctrl == 138 || hctrl == 232 || hctrl == 233 || hctrl == 139
                        || hctrl == 203 )
                    spr.resetTo( 47 );
                else
                    spr.resetTo( 11 );
            } else
                spr.resetTo( 11 );
            break;
        case 142:
        case 158:
        case 206:
        case 222:
            spr.resetTo( 38 );
            break;
        case 143:
        case 159:
        case 207:
        case 223:
            spr.resetTo( 8 );
            break;
        case 156:
        case 157:
        case 201:
        case 205:
        case 217:
        case 220:
        case 221:
            // Frame 47 is chosen directly when bits 8 and 128 come with both 1 and 64, or with
            // both 4 and 16; for example, 201 = 136 + 1 + 64.
            spr.resetTo( 47 );
            break;
        case 160:
        case 161:
        case 164:
        case 165:
        case 176:
        case 177:
        case 180:
        case 181:
            spr.resetTo( 22 );
            break;
        case 162:
        case 166:
        case 178:
        case 182:
            spr.resetTo( 17 );
            break;
        case 163:
        case 167:
        case 179:
        case 183:
            spr.resetTo( 33 );
            break;
        case 168:
        case 169:
        case 172:
        case 173:
            spr.resetTo( 20 );
            break;
        case 170:
            // 170 = 2 + 8 + 32 + 128, all four link bits and nothing else, gives frame 7.
            spr.resetTo( 7 );
            break;
        case 171:
            spr.resetTo( 41 );
            break;
        case 174:
            spr.resetTo( 42 );
            break;
        case 175:
            spr.resetTo( 28 );
            break;
        case 184:
        case 185:
        case 188:
        case 189:
            spr.resetTo( 39 );
            break;
        case 186:
            spr.resetTo( 44 );
            break;
        case 187:
            spr.resetTo( 45 );
            break;
        case 190:
            spr.resetTo( 25 );
            break;
        case 191:
            spr.resetTo( 29 );
            break;
        case 224:
        case 225:
        case 228:
        case 229:
        case 240:
        case 241:
        case 244:
        case 245:
            spr.resetTo( 6 );
            break;
        case 226:
        case 230:
        case 242:
        case 246:
            spr.resetTo( 36 );
            break;
        case 227:
        case 231:
        case 243:
        case 247:
            spr.resetTo( 2 );
            break;
        case 232:
        case 233:
        case 236:
        case 237:
            spr.resetTo( 40 );
            break;
        case 234:
            spr.resetTo( 43 );
            break;
        case 235:
            spr.resetTo( 26 );
            break;
        case 238:
            spr.resetTo( 46 );
            break;
        case 239:
            spr.resetTo( 30 );
            break;
        case 248:
        case 249:
        case 252:
        case 253:
            spr.resetTo( 9 );
            break;
        case 250:
            spr.resetTo( 27 );
            break;
        case 251:
            spr.resetTo( 32 );
            break;
        case 254:
            spr.resetTo( 31 );
            break;
        case 255:
            // All eight bits set gives frame 0.
            spr.resetTo( 0 );
        }
    }

    /**
     * Pops the last recycled object and re-inits it with the new sprite, or creates one when the
     * pool is empty or not yet made; kind carries over from its previous use.
     */
    public static MacroInfo obtain( Sprite stream )
    {
        if ( pool != null && poolSize != 0 )
        {
            poolSize--;
            MacroInfo result = pool[poolSize];
            result.init( stream );
            return result;
        }
        return new MacroInfo( stream );
    }

    /**
     * Pushes onto a static stack that starts at 32 slots and doubles when full, from 32 to 64 on
     * the 33rd push. An object pushed twice is handed out twice by obtain.
     */
    public static void recycle( MacroInfo job )
    {
        if ( pool == null )
            pool = new MacroInfo[32];
        else if ( poolSize == pool.length )
        {
            MacroInfo[] newPool = new MacroInfo[pool.length << 1];
            System.arraycopy( pool, 0, newPool, 0, pool.length );
            pool = newPool;
        }
        pool[poolSize] = job;
        poolSize++;
    }

    /**
     * Saves flags, then index. kind and the sprite are not written, so after readState they keep
     * whatever the object already held.
     */
    public SerialStream writeState( SerialStream stream )
    {
        stream.writeInt( this.flags );
        stream.writeInt( this.index );
        return stream;
    }

    /**
     * Reads in the order writeState wrote: flags first, then index.
     */
    public SerialStream readState( SerialStream stream ) throws EOFException
    {
        this.flags = stream.readInt();
        this.index = stream.readInt();
        return stream;
    }
}
