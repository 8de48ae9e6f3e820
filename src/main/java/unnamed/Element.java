/*
 * Represents one positioned piece of a container tree. readState loads its geometry, flags, colour
 * indices, tiles, images and actions from a packet. The renderer then calls renderOverlay for the
 * tile and gradient background and renderSelf for the image. Lookups for errors, cache, screen,
 * frame buffer and root are forwarded up the parent chain, so these calls need a parent. Focus
 * lives in bit 65536 of flags: setFocus toggles it, notifies the parent and repaints, and
 * isInFocus lets an unfocused inactive element borrow focus from its nearest active ancestor.
 * Throughout, getHeight() serves as the horizontal extent and getWidth() as the vertical one.
 */
package unnamed;

public abstract class Element
{
	/**
	 * Image shown instead of imageId while the element is in focus; 0 means none, and readState
	 * resets it to 0 when flag bit 32 is clear.
	 */
	private int focusImageId = 0;
	/**
	 * Matched by findById; readState replaces it only when flag bit 256 is set, so an earlier
	 * value survives a reload without it.
	 */
	public short tag = 0;
	public int imageId = 0;
	/**
	 * Every forwarding getter dereferences this, so an element must be attached before it renders,
	 * checks its bounds or dispatches an action.
	 */
	Container parent = null;
	short posX;
	short posY;
	private short action = 0;
	/**
	 * Bits 1 active, 2 tile, 4 and 8 colour index pairs, 16 and 32 images, 64 touchable, 128 focus
	 * tile, 256 tag, 512 focus action, 1024 selectable; 65536 holds focus and 131072 marks that
	 * the images were requested.
	 */
	private int flags = 0;
	/**
	 * Four colour-table indices, one per byte: bytes 0 and 1 give the gradient start and end when
	 * unfocused, bytes 2 and 3 when focused.
	 */
	private int indices = 0;
	/**
	 * Byte 0 holds the normal tile id and byte 1 the focus tile id; 0 means no tile.
	 */
	private int tiles = 0;
	private short focusAction = 0;
	// low 16 bits: getWidth(), high 16 bits: getHeight()
	private int size;
	public Element(int X, int Y, int width, int height)
	{
		posX = (short) X;
		posY = (short) Y;
		// The width argument lands in the high half of size and height in the low half, matching
		// getHeight() as the horizontal extent elsewhere.
		setHeight((short) width);
		setWidth((short) height);
	}
	protected Element()
	{
	}
	public final boolean isActive()
	{
		return (flags & 1) == 1;
	}
	/**
	 * The vertical position as the parent maps it through offsetChildY; every bound and visibility
	 * check builds on it.
	 */
	public int getRelativeY()
	{
		return parent.offsetChildY(posY);
	}
	public final short getAction()
	{
		return action;
	}
	private short getIndex3()
	{
		return extractByte(indices, 24);
	}
	abstract void render(ArgbRaster dst, int X, int Y, int[] src);
	private short getIndex1()
	{
		return extractByte(indices, 8);
	}
	public final short getWidth()
	{
		return (short) (size >> 0);
	}
	public final short getHeight()
	{
		return (short) (size >> 16);
	}
	public final boolean hasFocus()
	{
		return (flags & 65536) == 65536;
	}
	/**
	 * Returns bits shift to shift+7 as a value from 0 to 255; for 0x11223344 with shift 8 the
	 * result is 0x33.
	 */
	static short extractByte(int packedByte, int shiftAmount)
	{
		return (short) (packedByte >> (shiftAmount & 31)
				& 0xff);
	}
	public final boolean isSelectable()
	{
		return (flags & 1024) == 1024;
	}
	public final boolean isTouchable()
	{
		return (flags & 64) == 64;
	}
	void collectValues(StringList values, IntList types)
	{
	}
	void onTick(int ticks)
	{
	}
	/**
	 * Replaces one byte with the low 8 bits of byteToSet and keeps the rest;
	 * setByteBits(0x11223344, 0x1AB, 8) gives 0x1122AB44.
	 */
	static int setByteBits(int intValue, int byteToSet, int shiftAmount)
	{
		int ANDmask = ~(255 << (shiftAmount & 31));
		return intValue & ANDmask
			| (byteToSet & 255)
			 << (shiftAmount & 31);
	}
	boolean dispatchAction()
	{
		boolean success = false;
		// Action 0 means none, so nothing reaches the root and the result stays false.
		if (action != 0)
		{
			success = getRootContainer().performAction(action);
		}
		return success;
	}
	public final void setAction(short value)
	{
		action = value;
	}
	/**
	 * Fields arrive in a fixed order: x, y, the two size halves, flags, then each optional field
	 * gated by its flag bit, and finally the action, which is always present. Tiles and both
	 * images fall back to 0 when their bit is clear, while the index bytes, tag and focus action
	 * keep their previous values.
	 */
	void readState(PacketBuffer packet)
	{
		short newFlags;
		short indexByte;
		boolean hadFocus;
		posX = packet.readShort();
		posY = packet.readShort();
		setHeight(packet.readShort());
		setWidth(packet.readShort());
		newFlags = packet.readShort();
		hadFocus = hasFocus();
		flags = newFlags;
		// the focus is kept across a reload
		if (hadFocus != hasFocus())
		{
			flags ^= 65536;
		}
		if ((newFlags & 128) == 128)
		{
			setFocusTile(packet.readUnsignedByte());
		}
		else
		{
			setFocusTile((short) 0);
		}
		if ((newFlags & 2) == 2)
		{
			setTile(packet.readUnsignedByte());
		}
		else
		{
			setTile((short) 0);
		}
		// Bit 4 carries the unfocused gradient pair, index 0 then index 1.
		if ((newFlags & 4) == 4)
		{
			indexByte = packet.readUnsignedByte();
			setIndex0(indexByte);
			indexByte = packet.readUnsignedByte();
			setIndex1(indexByte);
		}
		// Bit 8 carries the focused pair, with index 3 read before index 2.
		if ((newFlags & 8) == 8)
		{
			indexByte = packet.readUnsignedByte();
			setIndex3(indexByte);
			indexByte = packet.readUnsignedByte();
			setIndex2(indexByte);
		}
		if ((newFlags & 16) == 16)
		{
			imageId = packet.readInt();
		}
		else
		{
			imageId = 0;
		}
		if ((newFlags & 32) == 32)
		{
			focusImageId = packet.readInt();
		}
		else
		{
			focusImageId = 0;
		}
		if ((newFlags & 256) == 256)
		{
			tag = packet.readShort();
		}
		if ((newFlags & 512) == 512)
		{
			focusAction = packet.readShort();
		}
		action = packet.readShort();
	}
	private void setTile(short tile)
	{
		tiles = setByteBits(tiles, tile, 0);
	}
	private void setFocusTile(short tile)
	{
		tiles = setByteBits(tiles, tile, 8);
	}
	public final void setIndex0(int index)
	{
		indices = setByteBits(indices, index, 0);
	}
	/**
	 * The type is not used here; every type loads the same base state.
	 */
	void readStateWithType(PacketBuffer packet, byte type)
	{
		readState(packet);
	}
	public final void setIndex3(int index)
	{
		indices = setByteBits(indices, index, 24);
	}
	short getActionFor(int params, int index)
	{
		return action;
	}
	public final void setIndex2(int index)
	{
		indices = setByteBits(indices, index, 16);
	}
	public final void setIndex1(int index)
	{
		indices = setByteBits(indices, index, 8);
	}
	/**
	 * A plain element matches only its own tag, so one whose tag was never set answers a search
	 * for id 0.
	 */
	Element findById(short id)
	{
		if (tag == id)
		{
			return this;
		}
		return null;
	}
	void setWidth(short width)
	{
		size = setShortBits(size, width, 0);
	}
	void setHeight(short height)
	{
		size = setShortBits(size, height, 16);
	}
	Element resolveChild(int X, int Y)
	{
		return this;
	}
	/**
	 * Same as setByteBits for 16 bits; setShortBits(0, (short) -1, 16) gives 0xFFFF0000 because
	 * the value is masked to 65535 before shifting.
	 */
	private static int setShortBits(int existingValue, short value, int shiftAmount)
	{
		int ANDmask = ~(65535 << (shiftAmount & 31));
		return existingValue & ANDmask
			| (value & 65535)
			 << (shiftAmount & 31);
	}
	ErrorReporter getErrors()
	{
		return parent.getErrors();
	}
	Lifecycle getLifecycle()
	{
		return parent.getLifecycle();
	}
	ResourceCache getCache()
	{
		return parent.getCache();
	}
	ImageDecoder getScreen()
	{
		return parent.getScreen();
	}
	/**
	 * The element's bottom edge (relative Y plus getWidth()) or the parent's bound, whichever is
	 * smaller, so bounds narrow at each level up the chain.
	 */
	protected int getBottomBound()
	{
		return Math.min(getRelativeY() + getWidth(), parent.getBottomBound());
	}
	protected int getTopBound()
	{
		return Math.max(getRelativeY(), parent.getTopBound());
	}
	protected SegmentBuffer getRootContainer()
	{
		return parent.getRootContainer();
	}
	FrameBuffer getFrameBuffer()
	{
		return parent.getFrameBuffer();
	}
	boolean acceptsId(int id)
	{
		return false;
	}
	/**
	 * Unless loseFocus is set, the element sends itself event 12 if the root holds it as focused,
	 * which dispatches its action. Then whatever element the root holds as focused is unfocused if
	 * selectable. Returns only whether the event was handled.
	 */
	protected final boolean handleFocusLoss(boolean loseFocus)
	{
		Element focusedElement = getRootContainer().getFocusedElement();
		boolean wasFocused = false;
		if (!loseFocus && focusedElement == this)
		{
			wasFocused = handleEvent((byte) 12, null);
		}
		if (focusedElement.isSelectable())
		{
			focusedElement.applyState(false);
		}
		return wasFocused;
	}
	/**
	 * Both checks can fire for one element, for example when its top lies above the top bound and
	 * its bottom passes the bottom bound.
	 */
	protected void checkBounds()
	{
		if (getRelativeY() + getWidth() > getBottomBound())
		{
			parent.scrollToShowBottom(this);
		}
		if (getRelativeY() < getTopBound())
		{
			parent.scrollToShowTop(this);
		}
	}
	/**
	 * Draws the tile first and a vertical gradient over it when a colour pair applies. If the
	 * raster cannot supply the tile, this is logged and the gradient covers the whole element box
	 * instead of the inset area.
	 */
	final void renderOverlay(ArgbRaster dst, int X, int Y, int[] src)
	{
		boolean renderingFocused = isInFocus();
		short focusTile = extractByte(tiles, 8);
		short tile;
		// The focus tile wins only while in focus and when set; otherwise the normal tile is used,
		// which may itself be 0.
		if (!renderingFocused || focusTile == 0)
		{
			tile = extractByte(tiles, 0);
		}
		else
		{
			tile = focusTile;
		}
		int[] slice = null;
		if (tile != 0)
		{
			slice = dst.getSourceRow(tile);
			if (slice == null)
			{
				getErrors().logTimed((short) 2, (short) 48, null,
					tile);
			}
			else
			{
				dst.drawTile((int) posX + X, (int) posY + Y,
					getHeight(), getWidth(), slice);
			}
		}
		int borderGradient = 0;
		int fillColorEnd = 0;
		boolean renderBackground = false;
		// A zero end index (3 when focused, 1 otherwise) turns the gradient off, whatever the
		// start index holds.
		if (renderingFocused && getIndex3() != 0)
		{
			borderGradient = src[extractByte(indices, 16)];
			fillColorEnd = src[getIndex3()];
			renderBackground = true;
		}
		else
		{
			if (!renderingFocused && getIndex1() != 0)
			{
				borderGradient = src[extractByte(indices, 0)];
				fillColorEnd = src[getIndex1()];
				renderBackground = true;
			}
		}
		// At least two rows are needed, because fillGradient divides by getWidth() - 1.
		if (renderBackground && getWidth() > 1)
		{
			if (slice == null)
			{
				// Without a slice the gradient fills the full element box.
				fillGradient(dst, (int) posX + X,
					(int) posY + Y, getHeight(), getWidth(),
					borderGradient, fillColorEnd);
			}
			else
			{
				// the slice holds the left, top, right and bottom insets
				fillGradient(dst, (int) posX + X
							+ slice[0],
					(int) posY + Y
						+ slice[1],
					getHeight() - slice[0]
						- slice[2],
					getWidth() - slice[1]
						- slice[3],
					borderGradient, fillColorEnd);
			}
		}
	}
	/**
	 * On the first render both images are requested from the cache and bit 131072 is set, so later
	 * renders skip that step. The effective image is then decoded from its cached bytes and drawn
	 * clipped to the element and the raster. Any exception is logged as code 79.
	 */
	final void renderSelf(ArgbRaster dst, int X, int Y)
	{
		Element drawTarget = this;
		if (!imagesRequested())
		{
			if (drawTarget.imageId != 0)
			{
				drawTarget.getCache()
					.fetchEntry(drawTarget.imageId);
			}
			if (drawTarget.focusImageId != 0)
			{
				drawTarget.getCache()
					.fetchEntry(drawTarget.focusImageId);
			}
			// remember that the images have been requested
			if (!drawTarget.imagesRequested())
			{
				// XOR sets the bit here, as the check just above found it clear.
				drawTarget.flags ^= 131072;
			}
		}
		try
		{
			int imageId = drawTarget.getEffectiveId();
			if (imageId == 0)
			{
				return;
			}
			dst.intersectClip(drawTarget.posX + X,
				drawTarget.posY + Y, drawTarget.getHeight(),
				drawTarget.getWidth());
			byte[] spriteData = drawTarget.getCache()
				.fetchEntry(imageId);
			// A missing entry, or one whose last byte is 0, is skipped without logging.
			if (spriteData == null
				|| spriteData[spriteData.length - 1] == 0)
			{
				return;
			}
			// Nineteen bytes or fewer cannot hold the trailer, so this is logged as code 74.
			if (spriteData.length <= 19)
			{
				drawTarget.getErrors().logCode((short) 2,
					(short) 74);
				return;
			}
			// the trailing 19 bytes hold the alpha mask length, the image size and its offsets
			int offset = spriteData.length - 19;
			short alphaLength = PacketBuffer.getShortAt(spriteData,
				offset);
			offset += 2;
			int totalHeight = PacketBuffer.getIntAt(spriteData,
				offset);
			offset += 4;
			int totalWidth = PacketBuffer.getIntAt(spriteData,
				offset);
			offset += 4;
			int hOffset = PacketBuffer.getIntAt(spriteData,
				offset);
			offset += 4;
			// A negative offset centres the image: with getHeight() 100 and totalHeight 60,
			// hOffset becomes 20.
			if (hOffset < 0)
			{
				hOffset = (drawTarget.getHeight() - totalHeight)
					/ 2;
			}
			int vOffset = PacketBuffer.getIntAt(spriteData,
				offset);
			if (vOffset < 0)
			{
				vOffset = (drawTarget.getWidth() - totalWidth)
					/ 2;
			}
			// Rows and columns cut off at each clip edge: an image top at 5 with clip top 10 gives
			// topClip 5, and visibleHeight removes both vertical cuts from totalWidth.
			int topClip = (drawTarget.posY + Y
						+ vOffset)
				>= dst.getClipTop() ? 0
				: dst.getClipTop() - (drawTarget.posY
							+ Y + vOffset);
			int bottomClip = (drawTarget.posY + Y
							+ vOffset + totalWidth)
					<= dst.getClipBottom() ? 0
					: (drawTarget.posY + Y
							+ vOffset + totalWidth)
						- dst.getClipBottom();
			int visibleHeight = totalWidth - topClip - bottomClip;
			int leftClip = (drawTarget.posX + X
						+ hOffset)
				>= dst.getClipLeft() ? 0
				: dst.getClipLeft() - (drawTarget.posX + X
							+ hOffset);
			int rightClip = dst.getClipRight()
					>= drawTarget.posX + X + hOffset
							+ totalHeight ? 0
					: drawTarget.posX + X + hOffset
								+ totalHeight
							- dst.getClipRight();
			int visibleWidth = totalHeight - leftClip - rightClip;
			if (visibleHeight > 0 && visibleWidth > 0)
			{
				int drawX = drawTarget.posX + X + hOffset
					+ leftClip;
				int drawY = drawTarget.posY + Y + vOffset
					+ topClip;
				// The alpha data ends right before the 19-byte trailer, and alphaStart is passed
				// both to the RLE reader and to the pixel decoder.
				int alphaStart = spriteData.length - 19
					- alphaLength;
				boolean hasAlpha = alphaLength > 0;
				int startRow = topClip;
				int rowCount = visibleHeight;
				byte[] data = spriteData;
				ArgbRaster target = dst;
				// With a scratch buffer the image is decoded and blitted in row batches; otherwise
				// the lifecycle decodes and draws in one call given all four clips.
				if (drawTarget.getFrameBuffer().hasScratchBuffer())
				{
					int[] rgb = drawTarget.getFrameBuffer()
						.getScratchBuffer();
					int rows = 0;
					int[] rleState = null;
					if (hasAlpha)
					{
						rleState = new int[3];
						// Skips the alpha runs of the clipped top rows, startRow times totalHeight
						// pixels, so rleState starts at the first visible row.
						ArgbRaster.advanceRle(
							startRow
								* totalHeight,
							data, alphaStart,
							rleState);
					}
					for (int renderedRows = 0;
						renderedRows < rowCount;
						renderedRows += rows)
					{
						rows = rowCount
							- renderedRows;
						// A batch holds one row fewer than fits in the scratch buffer: with 4096
						// ints and totalHeight 100 that is 40 rows.
						rows = Math.min(rows,
							rgb.length
								/ totalHeight
							- 1);
						boolean hasData = drawTarget
							.getScreen()
							.decodeRgb(data, alphaStart,
								totalHeight, 0,
								startRow
									+ renderedRows,
								rows,
								rgb);
						// A batch that fails to decode is skipped, but the loop update still moves
						// renderedRows past it.
						if (!hasData)
						{
							continue;
						}
						if (hasAlpha)
						{
							// Rows are handed over at their full totalHeight width, starting from
							// the unclipped left column.
							target.blitRle(drawX - leftClip,
								drawY
									+ renderedRows,
								rgb, 0,
								totalHeight,
								rows,
								rleState,
								data,
								alphaStart);
							continue;
						}
						target.blitSpan(drawX - leftClip,
							drawY
								+ renderedRows,
							rgb, 0,
							totalHeight,
							rows, false);
					}
				}
				else
				{
					drawTarget.getLifecycle().decode(data,
						drawX, drawY, topClip,
						bottomClip, leftClip,
						rightClip, hasAlpha,
						alphaStart, target);
				}
			}
		}
		catch (Exception e)
		{
			drawTarget.getErrors().logError((short) 79, null, e);
			return;
		}
	}
	private int getEffectiveId()
	{
		// The focus image replaces imageId only while isInFocus() holds and the focus image is
		// non-zero.
		return isInFocus() && focusImageId != 0 ? focusImageId
			: imageId;
	}
	boolean handleEvent(byte type, byte[] data)
	{
		// Event 12 triggers the action only while part of the element lies between the top and
		// bottom bounds; every other type yields false.
		boolean isWithinBounds = getRelativeY() + getWidth()
					> getTopBound()
			&& getRelativeY() < getBottomBound();
		if (isWithinBounds && type == 12)
		{
			return dispatchAction();
		}
		return false;
	}
	void invalidate()
	{
		// A detached element has nowhere to report, so nothing is repainted.
		if (parent != null)
		{
			parent.invalidateArea(posX, posY, getHeight(),
				getWidth());
		}
	}
	private void setFocus(boolean focus)
	{
		// Only a real change toggles the bit; gaining focus also fires focusAction on the parent
		// when both exist, and either change repaints.
		if (focus != hasFocus())
		{
			flags ^= 65536;
			if (focus && focusAction != 0 && parent != null)
			{
				parent.onChildAction(focusAction);
			}
			invalidate();
		}
	}
	void refreshIfImage(int id)
	{
		// Repaints only when id is the image currently shown, so updates to the other image of the
		// pair are ignored.
		if (id == getEffectiveId())
		{
			invalidate();
		}
	}
	void applyState(boolean focus)
	{
		setFocus(focus);
	}
	final boolean isInFocus()
	{
		if (hasFocus())
		{
			return true;
		}
		// An inactive element borrows focus from its nearest active ancestor when that ancestor
		// has focus and no active child. It does not borrow when that ancestor's own parent is the
		// top of the tree, that is, when the ancestor's grandparent is null.
		if (!isActive())
		{
			// find the nearest active ancestor
			Container parentContainer = parent;
			for (; parentContainer != null
				&& !parentContainer.isActive();
				parentContainer = parentContainer.parent)
			{
			}
			if (parentContainer != null
				&& parentContainer.parent != null
				&& parentContainer.parent.parent
					== null)
			{
				return false;
			}
			if (parentContainer != null
				&& parentContainer.hasFocus()
				&& parentContainer.getActiveChild() == null)
			{
				return true;
			}
		}
		return false;
	}
	void applyStates(boolean state, boolean param1)
	{
		// The second argument is not used; only the focus state is applied.
		setFocus(state);
	}
	// vertical gradient from colorStart to colorEnd across the element, clipped to the raster
	private void fillGradient(ArgbRaster target, int x0, int y0,
		int wd, int ht, int colorStart, int colorEnd)
	{
		// Channels step in 8.8 fixed point, with the step spread over getWidth() - 1 rows: red
		// from 0 to 255 over 6 rows gives deltaR 65280 / 5 = 13056, or 51 per row.
		int clipY0 = Math.max(
			target.getClipTop(), y0);
		int clipX0 = Math.max(
			target.getClipLeft(), x0);
		int clipX1 = Math.min(
			target.getClipRight(), x0 + wd);
		int clipY1 = Math.min(
			target.getClipBottom(), y0 + ht);
		int drawWidth = clipX1 - clipX0;
		int drawHeight = clipY1 - clipY0;
		int drawY = clipY0;
		int drawX = clipX0;
		short totalRows = getWidth();
		int startA = colorStart >>> 24;
		int startR = colorStart >>> 16 & 255;
		int startG = colorStart >>> 8 & 255;
		int startB = colorStart & 255;
		int endA = colorEnd >>> 24;
		int endR = colorEnd >>> 16 & 255;
		int endG = colorEnd >>> 8 & 255;
		int endB = colorEnd & 255;
		int deltaA = (endA - startA << 8)
			/ (totalRows - 1);
		int deltaR = (endR - startR << 8)
			/ (totalRows - 1);
		int deltaG = (endG - startG << 8)
			/ (totalRows - 1);
		int deltaB = (endB - startB << 8)
			/ (totalRows - 1);
		int curA = startA << 8;
		int curR = startR << 8;
		int curG = startG << 8;
		int curB = startB << 8;
		int skipRows;
		// Rows hidden above the clip top still advance the colours, so the visible part carries on
		// the same gradient.
		if ((skipRows = target.getClipTop()
				- y0)
			> 0)
		{
			curA += deltaA * skipRows;
			curR += deltaR * skipRows;
			curG += deltaG * skipRows;
			curB += deltaB * skipRows;
		}
		int colorA = curA;
		int colorR = curR;
		int colorG = curG;
		int colorB = curB;
		int rowsLeft = drawHeight;
		while (--rowsLeft >= 0)
		{
			// Each channel keeps its integer part only: colorA << 16 masked to the top byte gives
			// alpha, and colorB >>> 8 drops blue's fraction.
			target.fillRowColor(drawX, drawY++,
				drawWidth,
				colorA << 16 & 0xff000000
					| colorR << 8 & 0xff0000
					| colorG & 0xff00
					| colorB >>> 8);
			colorA += deltaA;
			colorR += deltaR;
			colorG += deltaG;
			colorB += deltaB;
		}
	}
	private boolean imagesRequested()
	{
		// Set once by renderSelf; readState overwrites flags without restoring this bit.
		return (flags & 131072) == 131072;
	}
}
