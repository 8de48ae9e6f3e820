package unnamed;

// One colour component of the frame (libjpeg's jpeg_component_info)
final class ComponentInfo {
   int componentId;
   int componentIndex;
   int hSampFactor;
   int vSampFactor;
   int quantTableNo;
   int dcTableIndex;
   int acTableIndex;
   int widthInBlocks;
   int heightInBlocks;
   int dctScaledSize;
   int downsampledWidth;
   boolean componentNeeded;
   int mcuWidth;
   int mcuHeight;
   int mcuBlocks;
   int mcuSampleWidth;
   int lastColWidth;
   int lastRowHeight;
   int[] quantTable;
}
