// This test case always fails, because two items never make three, and its assertion message
// becomes the Xray comment.
List cart = ['book']
cart << 'pen'
assert cart.size() == 3 : 'the cart should hold three items'
