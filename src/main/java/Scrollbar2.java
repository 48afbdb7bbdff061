public class Scrollbar2 extends Slider{

}
