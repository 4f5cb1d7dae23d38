/* Example firmware for the Global Variables view: its globals are what the view lists. */
int counter = 1;
int led_state;
float temperature = 21.5f;
const char version[] = "1.0";

int main(void)
{
	for (;;) {
		counter++;
		led_state = !led_state;
	}
}
